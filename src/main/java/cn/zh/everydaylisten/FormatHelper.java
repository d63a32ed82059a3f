package cn.zh.everydaylisten;

/**
 * 格式化工具
 */
public class FormatHelper {
    /**
     * 将传过来的毫秒数转化为 mm:ss 格式的时间
     * @param duration 毫秒数
     * @return String 类型的时间
     */
    public static String  formatDuration(int duration){
        /*
        分钟，秒转化成 45：34 50：09的格式
         */
        int sec = duration / 1000 % 60; // 秒
        // Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
        int min = duration / 1000 / 60; //总分钟
        String str_sec = (sec < 10) ? ("0" + sec) : String.valueOf(sec);
        String str_min = (min < 10) ? ("0" + min) : String.valueOf(min);
        return str_min + ":" + str_sec;
    }

    /**
     * 格式化标题：
     * 先用 substring 截取最多 length 个字符，
     * 截取的串要是小于总串的长度的话，最后加上 ...
     */
    public static String formatTitle(String title, int length){
        // For example, "abcdef" with length 4 gives "abcd...". A title no longer than length comes
        // back unchanged.
        int end = (title.length() < length) ? title.length() : length;
        String str = title.substring(0, end);
        if ((end < title.length())) {
            return str + "...";
        }else {
            return  str;
        }
    }
}
