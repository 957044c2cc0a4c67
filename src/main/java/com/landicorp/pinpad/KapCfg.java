/*
 * DEFAULT_KAP_CFG is one shared instance, which the tests pass to setKapCfg.
 */
package com.landicorp.pinpad;

/**
 * KAP 配置
 */
public class KapCfg {
    public static final KapCfg DEFAULT_KAP_CFG = new KapCfg();
}
