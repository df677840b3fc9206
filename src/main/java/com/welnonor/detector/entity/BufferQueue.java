package com.welnonor.detector.entity;

import java.util.LinkedList;

/**
 * FIFO buffer. Only add and pop are synchronized, and pop returns null when the queue is empty.
 */
public class BufferQueue<T> {

    private LinkedList<T> list = new LinkedList<>();

    public void clear(){
        list.clear();
    }

    public boolean isEmpty(){
        return list == null || list.isEmpty();
    }

    public int size(){
        return list.size();
    }

    public synchronized void add(T t){
        list.add(t);
    }

    public synchronized T pop(){
        if(isEmpty()){
            return null;
        }
        return list.poll();
    }

    @Override
    public String toString() {
        return "BufferQueue：" + list;
    }
}
