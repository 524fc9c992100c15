// Stand-in for the framework's entity service: dataIn head/records mapped to entities, then process().
package cn.cerc.mis.core;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;

public abstract class CustomEntityService<HeadIn, BodyIn, HeadOut, BodyOut> implements IHandle, IService {
    protected final Logger log = LoggerFactory.getLogger(ClassUtils.getUserClass(getClass()));
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /** The service body: head and body rows of dataIn as entities. */
    protected abstract DataSet process(IHandle handle, HeadIn headIn, List<BodyIn> bodyIn)
            throws ServiceException, DataException;

    /** Check of the head entity before process; nothing is checked by default. */
    protected void validateHeadIn(HeadIn head) throws DataValidateException {
        // subclasses add their checks
    }

    /** Check of each body entity before process; nothing is checked by default. */
    protected void validateBodyIn(BodyIn item) throws DataValidateException {
        // subclasses add their checks
    }

    /**
     * Runs the service as ServiceSign does: maps dataIn.head() onto a HeadIn entity and every record
     * onto a BodyIn entity (by field name), validates them, then calls process.
     */
    @SuppressWarnings("unchecked")
    public DataSet runService(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        ResolvableType type = ResolvableType.forClass(ClassUtils.getUserClass(getClass()))
                .as(CustomEntityService.class);
        Class<HeadIn> headClass = (Class<HeadIn>) type.resolveGeneric(0);
        Class<BodyIn> bodyClass = (Class<BodyIn>) type.resolveGeneric(1);
        HeadIn head = dataIn.head().asEntity(headClass);
        validateHeadIn(head);
        List<BodyIn> body = new ArrayList<>();
        // a body type that cannot be instantiated (e.g. the abstract entity base) takes no rows
        boolean concrete = bodyClass != null && !Modifier.isAbstract(bodyClass.getModifiers());
        for (DataRow row : concrete ? dataIn.records() : List.<DataRow>of()) {
            BodyIn item = row.asEntity(bodyClass);
            validateBodyIn(item);
            body.add(item);
        }
        DataSet result = process(handle, head, body);
        return result == null ? new DataSet() : result;
    }
}
