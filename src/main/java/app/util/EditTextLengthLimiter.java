/*
 * TextWatcher that keeps an EditText within a budget where non-ASCII characters count 1 and ASCII
 * 0.5. After every change onTextChanged measures the whole field with measureLength. If the field
 * is over maxBytes, it replaces the text with the cut from truncateUtf8 and puts the caret back.
 */
package app.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

/**
 * 限制EditText的文字长度
 */
public class EditTextLengthLimiter implements TextWatcher {
    private EditText editText;
    private int maxBytes;

    public EditTextLengthLimiter(EditText editText, int maxBytes) {
        this.editText = editText;
        this.maxBytes = maxBytes;
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        Editable mText = editText.getText();
        // 首先进行长度验证长度
        int len = measureLength(mText.toString().toCharArray());
        if (len > maxBytes) {
            String text = mText.toString();
            int selectionEndIndex = Selection.getSelectionEnd(mText);
            text = truncateUtf8(text, maxBytes);
            // If this watcher is attached to the field, setText re-enters onTextChanged. The
            // shortened text then measures at most maxBytes, so that pass changes nothing.
            editText.setText(text);
            mText = editText.getText();
            int newLen = mText.length();
            // The caret is clamped because its old position may lie past the cut.
            if (selectionEndIndex > newLen) {
                selectionEndIndex = mText.length();
            }
            Selection.setSelection(mText, selectionEndIndex);
        }
    }

    public void afterTextChanged(Editable s) {
    }

    /**
     * 获得字符长度, 汉字算一个字符, 英文字母（数字）半个字符
     */
    public int measureLength(char[] c) {
        int len = 0;

        float f = 0;
        for (int i = 0; i < c.length; i++) {
            // Casting through byte leaves only code units 0–127 and 0xFF80–0xFFFF unchanged; every
            // other char counts as wide.
            if ((char) (byte) (c[i]) != c[i]) {
                len++;
            } else {
                f++;
            }
        }

        // Half counts are floored: "中文字ab" measures 3 + 2/2 = 4, while "中文字a" measures 3.5, cast
        // to 3.
        return (int) (len + f / 2);
    }

    /**
     * 用于截断utf8格式的最大字符长度，
     */
    public static String truncateUtf8(String unicodeString, int maxBytes) {
        try {
            // When called from onTextChanged this check always passes, because the UTF-8 byte
            // length is at least twice the measured length. If the encoding is unavailable, the
            // input is returned unchanged.
            if (unicodeString != null && unicodeString.getBytes("utf-8").length > maxBytes) {
                char[] c = unicodeString.toCharArray();
                int index = 0;
                int j = 0;
                while (true) {
                    // 遍历完仍未超出上限时截断为空串
                    if (index >= c.length) {
                        index = 0;
                        break;
                    }
                    char aC = c[index];
                    if ((char) (byte) aC != aC) {// 两个字节字符
                        j += 2;
                    } else {// 单个字节
                        j++;
                    }

                    // j counts half units (wide 2, narrow 1) against 2*maxBytes, matching
                    // measureLength. With maxBytes 3, "中文字ab" reaches 7 at 'a' and is cut to
                    // "中文字".
                    if (j > maxBytes * 2 || j > maxBytes * 2) {
                        break;
                    }
                    index++;
                }
                unicodeString = new String(c, 0, index);
            }
        } catch (UnsupportedEncodingException e) {
        }
        return unicodeString;
    }

}
