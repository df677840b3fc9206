package com.welnonor.detector.entity;

import java.util.LinkedList;

/**
 * FIFO buffer. add, pop, clear, isEmpty and size are synchronized, and pop returns null when the queue is empty.
 */
public class BufferQueue<T> {

    private LinkedList<T> list = new LinkedList<>();

    public synchronized void clear(){
        list.clear();
    }

    public synchronized boolean isEmpty(){
        return list == null || list.isEmpty();
    }

    public synchronized int size(){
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
