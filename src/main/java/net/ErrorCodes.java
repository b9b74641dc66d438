/*
 * Messages for the status numbers of the SMS verification service's errors; "" for a status it
 * does not know, so the caller falls back to its own text.
 */
package net;

public class ErrorCodes {

    public static String getMessage(int status) {
        switch (status) {
            case 457:
                return "手机号码格式错误";
            case 462:
            case 463:
            case 464:
            case 465:
            case 477:
                return "获取验证码次数过多，请稍后再试";
            case 466:
                return "请输入验证码";
            case 467:
                return "验证码校验过于频繁，请稍后再试";
            case 468:
                return "验证码错误";
            default:
                return "";
        }
    }
}
