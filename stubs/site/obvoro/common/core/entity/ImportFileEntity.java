// Stand-in for the platform's import-file record: the uploaded file's name and its number of data rows.
package site.obvoro.common.core.entity;

public class ImportFileEntity {
    private String file_name_;
    private Integer import_total_row_;

    public String getFile_name_() {
        return file_name_;
    }

    public void setFile_name_(String file_name_) {
        this.file_name_ = file_name_;
    }

    public Integer getImport_total_row_() {
        return import_total_row_;
    }

    public void setImport_total_row_(Integer import_total_row_) {
        this.import_total_row_ = import_total_row_;
    }
}
