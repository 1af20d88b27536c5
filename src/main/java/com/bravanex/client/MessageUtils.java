/*
 * Shows modal error dialogs in the system look and feel and appends a support phone number, taken
 * from `OSInfo` or, if that is null or empty, from the default held here.
 */
package com.bravanex.client;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MessageUtils {
    static String tel = "400-0000-000";
    static {
        try {
            //代码使Swing应用程序启动器与系统上的默认桌面外观设置保持一致。
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    /* 错误窗口 */
    public static void showErrorMessage(String title, String message) {
        String telStr = OSInfo.getContact();
        tel = telStr == null || telStr.equals("") ? tel : telStr;
        JOptionPane.showMessageDialog(null, message + ".  \r\n客服电话:" + tel, title, JOptionPane.ERROR_MESSAGE);
    }
}
