// Stand-in for the platform's picker helpers: builds the onclick JavaScript that opens a picker dialog.
package site.obvoro.common.core;

public class DialogConfig {

    /** The date picker function (written in the web root's js). */
    public static String showDateDialog() {
        return "showDateDialog";
    }

    /** The category picker function (written in the web root's js). */
    public static String showCategoryDialog() {
        return "showCategoryDialog";
    }

    /** Returns a call such as showDateDialog("valid_start_") with each argument as a string. */
    public static String getDialog(String fn, String[] args) {
        StringBuilder sb = new StringBuilder(fn).append('(');
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0)
                    sb.append(',');
                String arg = args[i] == null ? "" : args[i];
                sb.append('"').append(arg.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return sb.append(')').toString();
    }
}
