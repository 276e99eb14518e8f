/*
 * Names the compression used for column blocks; GZIP is its only constant.
 */
package com.quavavio.partition.mpc;

public enum CompressionType
{
    GZIP
}
