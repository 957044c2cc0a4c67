package com.landicorp.pinpad;

/**
 * PIN 输入过程的事件监听器, 由应用提供
 */
public interface PinEntryEventListener {
    /**
     * 按键: PIN数字为PINPAD_KEY_DIGIT, 确认、清除、取消为其本身的键值
     */
    void onKeyPressed(int keyCode);

    /**
     * 输入结束: SUCCESS 或 ERR_NO_PIN_ENTERED
     */
    void onPinEntryFinished(int ret);

    /**
     * 输入被取消, reason 为 PECR_ 值
     */
    void onPinEntryCancelled(char reason);
}
