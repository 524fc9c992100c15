// Stand-in for the driver attachment upload page of another module: stores the image in the ObjectEnclosure collection, no OCR.
package site.obvoro.common.fpl.forms;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Upload (objType, type, upType, objCode, corpNoWant as URL parameters; the image as a multipart file). */
@Component
@Scope("prototype")
public class FrmDriverEnclosure extends AbstractForm {

    /** New image: answers json {result, message, object_id_, path_, name_}. */
    public IPage ocrScan_new() throws IOException {
        EnclosureScan.upload(this, "FrmDriverEnclosure");
        return null;
    }

    /** Image scanned again: kept the same way, nothing is recognised. */
    public IPage ocrScan_re() throws IOException {
        EnclosureScan.upload(this, "FrmDriverEnclosure");
        return null;
    }

    /** The stored image (parameter name), as linked by path_. */
    public IPage file() throws IOException {
        EnclosureScan.download(this);
        return null;
    }
}
