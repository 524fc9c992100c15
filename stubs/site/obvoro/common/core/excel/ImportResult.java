// Stand-in for the platform's import row result: outcome, new record id and message of one imported row.
package site.obvoro.common.core.excel;

public class ImportResult {

    public enum ImportRowStatusEnum {
        成功, 失败
    }

    private boolean ok;
    private final int uid;
    private final String message;
    private ImportRowStatusEnum status;

    public ImportResult(boolean ok, int uid, String message) {
        this(ok, uid, message, ok ? ImportRowStatusEnum.成功 : ImportRowStatusEnum.失败);
    }

    public ImportResult(boolean ok, int uid, String message, ImportRowStatusEnum status) {
        this.ok = ok;
        this.uid = uid;
        this.message = message == null ? "" : message;
        this.status = status;
    }

    /** Marks the row as failed. */
    public ImportResult fail() {
        this.ok = false;
        this.status = ImportRowStatusEnum.失败;
        return this;
    }

    public boolean isOk() {
        return ok;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }

    public ImportRowStatusEnum getStatus() {
        return status;
    }
}
