/*
 * Ring buffer of bytes over a heap ByteBuffer. Writes append at writeIndex, and a reader takes
 * bytes through getReadIndex, getReadLength and getData, then releases them with consume. The
 * array is one byte larger than the requested size and one slot always stays free, so equal
 * indexes mean empty, never full. Every method except getData is synchronized on the instance.
 */
package com.briberia.commons.nio;

import java.nio.ByteBuffer;

public class CircularByteBuffer {
    public class BufferException extends Exception{
        public BufferException(String message) {
            super(message);
        }
    }

    private final ByteBuffer dataBuffer;

    private int writeIndex = 0;
    private int readIndex = 0;

    /**
     * Size 4 allocates 5 bytes; after four writes, writeIndex is 4, available is 4 and
     * getWriteCapacity is 5-4-1=0.
     */
    public CircularByteBuffer(int size) {
        dataBuffer = ByteBuffer.allocate(size+1);
    }

    public synchronized void writeByte(byte data) throws BufferException {
        if(getWriteCapacity() < 1){
            throw new BufferException("Buffer full.");
        }

        dataBuffer.put(writeIndex, data);
        writeIndex++;
        writeIndex %= dataBuffer.capacity();
    }

    /**
     * Room for both bytes is checked up front, so a full buffer never takes part of a value; bytes
     * go in big-endian order, high byte first.
     */
    public synchronized void writeShort(short data) throws BufferException {
        if(getWriteCapacity() < 2){
            throw new BufferException("Buffer full.");
        }

        writeByte((byte) ((0xFF00 & data) >> 8));
        writeByte((byte) ((0x00FF & data) >> 0));
    }

    public synchronized void writeInt(int data) throws BufferException {
        if(getWriteCapacity() < 4){
            throw new BufferException("Buffer full.");
        }


        writeByte((byte) ((0xFF000000 & data) >> 24));
        writeByte((byte) ((0x00FF0000 & data) >> 16));
        writeByte((byte) ((0x0000FF00 & data) >> 8));
        writeByte((byte) ((0x000000FF & data) >> 0));
    }

    public synchronized void writeFill(byte data, int length) throws BufferException {
        if(getWriteCapacity() < length){
            throw new BufferException("Buffer full.");
        }

        for(int i=0; i<length; i++){
            writeByte(data);
        }
    }

    public synchronized int getWriteCapacity(){
        return dataBuffer.capacity()-available()-1;
    }

    private synchronized int getContiguousWriteCapacity(){
        if(writeIndex >= readIndex){
            int capacity = dataBuffer.capacity()-writeIndex;
            if(readIndex == 0){
                capacity--;
            }
            return capacity;
        }

        return readIndex-writeIndex-1;
    }

    public synchronized void consume(int length) throws BufferException {
        if(length > getReadLength()){
            throw new BufferException("Can't consume more than getReadLength.");
        }

        readIndex += length;
        readIndex %= dataBuffer.capacity();
    }

    /**
     * Drops unread data by moving both indexes; the stored bytes stay in the array.
     */
    public synchronized void reset(){
        writeIndex = 0;
        readIndex = 0;
    }

    public synchronized int getReadIndex() {
        return readIndex;
    }

    /**
     * Counts only the bytes up to the end of the array, so a caller can copy them from getData at
     * getReadIndex in one piece. With capacity 5, readIndex 3 and writeIndex 1 it returns 2 while
     * available returns 3; after consume(2) the remaining byte starts at index 0.
     */
    public synchronized int getReadLength(){
        if(readIndex <= writeIndex){
            return writeIndex-readIndex;
        }

        return dataBuffer.capacity()-readIndex;
    }

    public synchronized int available() {
        if(readIndex <= writeIndex){
            return writeIndex-readIndex;
        }

        return writeIndex + (dataBuffer.capacity()-readIndex);
    }

    public byte[] getData(){
        return dataBuffer.array();
    }
}
