/*
 * DEFAULT_PINPAD_CFG is one shared instance, which the tests pass to setPinpadCfg.
 */
package com.landicorp.pinpad;

/**
 * Pinpad 配置
 */
public class PinpadCfg {
    public static final PinpadCfg DEFAULT_PINPAD_CFG = new PinpadCfg();
}
