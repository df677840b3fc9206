package com.welnonor.secom.entity.detector;

import java.io.Serializable;

/**
 * 流信息 of a StreamBody. Nothing reads its fields, so it holds none.
 */
public class StreamInfo implements Serializable {
}
