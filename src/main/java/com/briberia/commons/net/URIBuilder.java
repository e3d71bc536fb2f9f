/*
 * Builds a URI string step by step from a scheme and an optional authority, then path segments,
 * segment parameters, query parameters and a fragment, each with its own percent-encoding. Every
 * append call first asks validateStatus whether the Status state machine allows that kind of part
 * after the last one, so parts can only be added in URI order. A call that is not allowed throws
 * URISyntaxException and leaves the text unchanged. Calls chain by returning the builder, and
 * toString reads the text built so far.
 */
package com.briberia.commons.net;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class URIBuilder {
    private static final String CHARSET = "UTF-8";

    private final StringBuilder uri;
    private Status currentStatus;

    /**
     * States of the builder, each holding the states that may follow it. FRAGMENT gets no
     * successors, so nothing can be appended after a fragment, and after query parameters only
     * more query parameters or a fragment may follow.
     */
    private enum Status{
        AUTHORITY,
        SEGMENT,
        SEGMENT_PARAM,
        QUERY_PARAM,
        FRAGMENT;

        private final List<Status> allowedNextStatus = new ArrayList<URIBuilder.Status>();

        static{
            AUTHORITY.addAllowedNextStatus(SEGMENT, QUERY_PARAM, FRAGMENT);
            SEGMENT.addAllowedNextStatus(SEGMENT, SEGMENT_PARAM, QUERY_PARAM, FRAGMENT);
            SEGMENT_PARAM.addAllowedNextStatus(SEGMENT, SEGMENT_PARAM, QUERY_PARAM, FRAGMENT);
            QUERY_PARAM.addAllowedNextStatus(QUERY_PARAM, FRAGMENT);
        }

        public boolean allow(Status status){
            return allowedNextStatus.contains(status);
        }

        private void addAllowedNextStatus(Status... allowedNextStatuses){
            allowedNextStatus.addAll(Arrays.asList(allowedNextStatuses));
        }
    }

    public URIBuilder(String scheme){
        this(scheme, null);
    }

    public URIBuilder(String scheme, String host, int port){
        this(scheme, host+":"+port);
    }

    public URIBuilder(String scheme, String authority){
        uri = new StringBuilder();
        currentStatus = Status.AUTHORITY;

        uri.append(scheme);
        uri.append(":");
        if(authority != null && !StringUtils.isEmpty(authority)){
            uri.append("//");
            uri.append(authority);
        }
    }

    public URIBuilder appendSegment(String segmentName) throws URISyntaxException{
        validateStatus(Status.SEGMENT);

        uri.append("/");
        uri.append(encodePath(segmentName));
        return this;
    }

    public URIBuilder appendSegmentParameter(String key, Object value) throws URISyntaxException{
        // The state is read before validateStatus overwrites it, to tell the first parameter of a
        // segment, which opens with ";", from later ones, which open with "&", as in "/a;x=1&y=2".
        Status currentStatus = this.currentStatus;
        validateStatus(Status.SEGMENT_PARAM);

        String separator = currentStatus == Status.SEGMENT_PARAM?"&":";";
        uri.append(separator);
        uri.append(encodePath(key));

        if(value != null){
            uri.append("=");
            uri.append(encodePath(value.toString()));
        }

        return this;
    }

    public URIBuilder appendQueryParameter(String key, Object value) throws URISyntaxException{
        // Same pattern: the first query parameter opens with "?" and later ones with "&", and a
        // null value writes the key alone, as in "?flag".
        Status currentStatus = this.currentStatus;
        validateStatus(Status.QUERY_PARAM);

        String separator = currentStatus == Status.QUERY_PARAM?"&":"?";
        uri.append(separator);
        uri.append(encode(key));

        if(value != null){
            uri.append("=");
            uri.append(encode(value.toString()));
        }

        return this;
    }

    public URIBuilder appendFragment(String fragment) throws URISyntaxException{
        validateStatus(Status.FRAGMENT);

        uri.append("#");
        uri.append(encodePath(fragment));
        return this;
    }

    @Override
    public String toString(){
        if(currentStatus == Status.AUTHORITY){
            return uri.toString()+"/";
        }

        return uri.toString();
    }

    /**
     * Form-encodes with URLEncoder, so in query keys and values a space becomes "+".
     */
    private String encode(String value){
        try {
            return URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(CHARSET + " is not supported.");
        }
    }

    /**
     * Outside the query a "+" is a plain plus sign, so a space is written as "%20" there. A "+" of
     * the value itself is already "%2B".
     */
    private String encodePath(String value){
        return StringUtils.replace(encode(value), "+", "%20");
    }

    private void validateStatus(Status newStatus) throws URISyntaxException {
        if(currentStatus.allow(newStatus)){
            currentStatus = newStatus;
            return;
        }

        throw new URISyntaxException(uri.toString(), "Can't append "+newStatus+" after "+currentStatus);
    }
}
