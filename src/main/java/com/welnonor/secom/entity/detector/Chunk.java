package com.welnonor.secom.entity.detector;

import java.io.Serializable;

/**
 * 流的数据块 of a StreamBody. Nothing reads its fields, so it holds none.
 */
public class Chunk implements Serializable {
}
