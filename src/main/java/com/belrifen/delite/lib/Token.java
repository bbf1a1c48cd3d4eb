package com.belrifen.delite.lib;

/**
 * Lock of BleThread.sendble: a frame is written while holding it, and the writer waits on it
 * until BluetoothLeService reports the write as done (or a second passes).
 */
public class Token {
}
