package com.landicorp.pinpad;

/**
 * 装载明文密钥时使用的认证数据
 */
public class AuthenDataForLoadPlainTextKey extends KapAuthenData {
}
