/*
 * Lists nine direction constants: none, four straight ones and four diagonal ones.
 */
package com.welnonor.secom.entity;

/**
 * 功能描述 : none(无),left(左),up(上),rigth(右),down(下),left_up(左上),rigth_up(右上), left_down(左下),rigth_down(右下)
 */

public enum Direction {
    none,
    left,
    up,
    rigth,
    down,
    left_up,
    rigth_up,
    left_down,
    rigth_down
}
