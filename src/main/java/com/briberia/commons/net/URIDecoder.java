/*
 * Parses a URI once, at construction, into path segments, each with a name and parameters, and
 * into a map of query parameters, then answers lookups against those results. parse splits the raw
 * path at "/" into Segment objects, and each Segment splits its text at ";" into a name and a
 * parameter string. Segment parameters and query parameters both go through the shared
 * parseParameters and decode helpers of the enclosing decoder. Scheme, authority, host, port and
 * the raw parts are read straight from the java.net.URI. A malformed path, segment or parameter
 * makes the constructor throw URISyntaxException.
 */
package com.briberia.commons.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class URIDecoder {
    private static final String CHARSET = "UTF-8";

    private final URI uri;
    private List<Segment> segments;
    private Map<String,String> queryParameters;

    public URIDecoder(URI uri) throws URISyntaxException{
        this.uri = uri;
        parse();
    }

    public URIDecoder(String uri) throws URISyntaxException{
        this.uri = new URI(uri);
        parse();
    }

    public String getScheme(){
        return uri.getScheme();
    }

    public String getAuthority(){
        return uri.getAuthority();
    }

    public String getRawAuthority() {
        return uri.getRawAuthority();
    }

    public String getHost(){
        return uri.getHost();
    }

    public int getPort(){
        return uri.getPort();
    }

    public String getRawPath(){
        return uri.getRawPath();
    }

    public String getRawQuery() {
        return uri.getRawQuery();
    }

    public String getFragment(){
        return uri.getFragment();
    }

    public String getRawFragment() {
        return uri.getRawFragment();
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public int getSegmentCount(){
        return segments.size();
    }

    /**
     * An index outside 0 to getSegmentCount()-1 makes the list's get throw.
     */
    public Segment getSegment(int index) throws ArrayIndexOutOfBoundsException{
        return segments.get(index);
    }

    /**
     * Returns the first segment whose decoded name equals the given one, or null; with a repeated
     * name, as in "/a/b/a", the later "a" is never returned.
     */
    public Segment getSegment(String name){
        for (Segment segment : segments) {
            if(StringUtils.equals(segment.getName(), name)){
                return segment;
            }
        }

        return null;
    }

    public int getSegmentIndex(String name) {
        for(int index = 0; index < segments.size(); index++){
            if(StringUtils.equals(segments.get(index).getName(), name)){
                return index;
            }
        }

        return -1;
    }

    public boolean isSegmentDefined(String name) {
        return getSegment(name) != null;
    }

    public String getSegmentName(int index) throws ArrayIndexOutOfBoundsException{
        return getSegment(index).getName();
    }

    public Map<String, String> getSegmentParameters(int index) throws ArrayIndexOutOfBoundsException{
        return getSegment(index).getParameters();
    }

    public Map<String, String> getSegmentParameters(String segmentName) throws ArrayIndexOutOfBoundsException{
        Segment segment = getSegment(segmentName);
        if (segment == null) {
            return null;
        }
        return segment.getParameters();
    }

    public String getSegmentParameter(int segmentIndex, String parameterName) throws ArrayIndexOutOfBoundsException{
        return getSegment(segmentIndex).getParameter(parameterName);
    }

    public String getSegmentParameter(String segmentName, String parameterName) {
        Segment segment = getSegment(segmentName);
        if (segment == null) {
            return null;
        }
        return segment.getParameter(parameterName);
    }

    public boolean hasSegmentParameter(String segmentName, String parameterName){
        Segment segment = getSegment(segmentName);
        if(segment == null){
            return false;
        }
        return segment.getParameters().containsKey(parameterName);
    }

    public boolean hasSegmentParameter(int segmentIndex, String parameterName) throws ArrayIndexOutOfBoundsException{
        return getSegment(segmentIndex).getParameters().containsKey(parameterName);
    }

    /**
     * Compares the given names with the leading segment names in order: for segments a, b, c, the
     * names a, b match and a, c do not. With no names given it returns true.
     */
    public boolean segmentsHierarchyStartsWith(String... segmentNames){
        if(segmentNames.length > getSegmentCount()){
            return false;
        }

        for(int segmentIndex = 0; segmentIndex < segmentNames.length && segmentIndex < getSegmentCount(); segmentIndex++){
            if(!StringUtils.equals(segmentNames[segmentIndex], getSegmentName(segmentIndex))){
                return false;
            }
        }

        return true;
    }

    /**
     * Also requires equal counts, so a, b does not equal segments a, b, c.
     */
    public boolean segmentsHierarchyEquals(String... segmentNames){
        return segmentNames.length == getSegmentCount() && segmentsHierarchyStartsWith(segmentNames);
    }

    /**
     * Returns the decoder's own map rather than a copy, so changes to it show up in
     * getQueryParameter and hasQueryParameter.
     */
    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public String getQueryParameter(String name) {
        return queryParameters.get(name);
    }

    /**
     * A key given without "=" maps to null, so containsKey is needed to tell it apart from an
     * absent key, which get also answers with null.
     */
    public boolean hasQueryParameter(String name){
        return queryParameters.containsKey(name);
    }

    private void parse() throws URISyntaxException {
        String path = uri.getRawPath();
        List<String> segmentsAsString;
        if(StringUtils.isEmpty(path)){
            segmentsAsString = new ArrayList<String>();
        }else{
            if(!path.startsWith("/")){
                throw new URISyntaxException(path, "The path must start with a /.");
            }

            path = path.substring(1);
            // The path "/" becomes a single empty segment, named "" with no parameters.
            if(StringUtils.isEmpty(path)){
                segmentsAsString = Arrays.asList("");
            }else{
                // Empty tokens are kept, so "/a//b/" gives the four segments a, "", b and "".
                segmentsAsString = Arrays.asList(StringUtils.splitPreserveAllTokens(path, '/'));
            }

        }

        segments = new ArrayList<URIDecoder.Segment>();
        for (String segment : segmentsAsString) {
            segments.add(new Segment(segment));
        }

        String query = uri.getRawQuery();
        queryParameters = parseParameters(query);
    }

    /**
     * Splits at "&" and then at "=", decoding key and value. The split drops empty pieces, so
     * "x=1&&y" gives just x and y. A key with no "=" maps to null, a key with a trailing "=" maps
     * to "", and a repeated key keeps its last value. A piece such as "a=b=c" throws.
     */
    private Map<String,String> parseParameters(String parameterString) throws URISyntaxException {
        Map<String,String> parameters = new HashMap<String, String>();

        if(StringUtils.isEmpty(parameterString)){
            return parameters;
        }

        String[] splittedParameters = StringUtils.split(parameterString, '&');
        for (String parameter : splittedParameters) {
            String[] keyValue = StringUtils.split(parameter, '=');
            if(keyValue.length == 1){
                String value = parameter.contains("=")?"":null;
                parameters.put(decode(keyValue[0]), value);
            }else if(keyValue.length == 2){
                parameters.put(decode(keyValue[0]), decode(keyValue[1]));
            }else{
                throw new URISyntaxException(parameter, "The parameter can't contain more than one \"=\".");
            }
        }

        return parameters;
    }

    /**
     * URLDecoder also turns "+" into a space, matching the form encoding the builder uses for
     * query text.
     */
    private String decode(String value){
        try {
            return URLDecoder.decode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(CHARSET + " is not supported.");
        }
    }

    /**
     * One path segment as written between slashes. As an inner class it uses the enclosing
     * decoder's parseParameters and decode, so it can only be created through a decoder instance.
     */
    public class Segment{
        private final String segment;
        private String name;
        private Map<String,String> parameters;

        public Segment(String segment) throws URISyntaxException {
            this.segment = segment;
            parse();
        }

        /**
         * Returns the raw, still encoded text, unlike getName, which is decoded.
         */
        public String getSegment() {
            return segment;
        }

        @Override
        public String toString() {
            return segment;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

        public String getParameter(String parameterName){
            return parameters.get(parameterName);
        }

        /**
         * For "a;x=1&y", splitting at ";" gives "a" and "x=1&y", so the name is "a" and the
         * parameters are x=1 and y=null. Empty pieces are dropped. ";x=1" leaves one piece, which
         * the leading ";" marks as the parameters of an unnamed segment, while "a;" is just the
         * name "a". A second ";", as in "a;b;c", throws.
         */
        private void parse() throws URISyntaxException{
            if(segment == null){
                throw new URISyntaxException("", "The segment can't be null.");
            }

            String[] splittedSegment = StringUtils.split(segment, ';');
            if(splittedSegment.length == 0){
                name = "";
                parameters = new HashMap<String, String>();
            }else if(splittedSegment.length == 1){
                if(segment.startsWith(";")){
                    name = "";
                    parameters = parseParameters(splittedSegment[0]);
                }else{
                    name = decode(splittedSegment[0]);
                    parameters = new HashMap<String, String>();
                }
            }else if(splittedSegment.length == 2){
                name = decode(splittedSegment[0]);
                parameters = parseParameters(splittedSegment[1]);
            }else{
                throw new URISyntaxException(segment, "The segment can't contain more than one \";\".");
            }
        }
    }
}
