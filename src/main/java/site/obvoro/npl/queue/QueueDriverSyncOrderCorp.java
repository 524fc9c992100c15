/*
 * Queue consumer that copies a driver's attachments from the company holding them to the other
 * companies of the current group. For each message entry it reads the driver and its undeleted
 * driver attachments from the source. The read is local when the source is the group itself and
 * goes through a RemoteToken otherwise. It then looks the same driver up in each other company and
 * passes the attachment list and that company's driver number to a plugin. The targets that were
 * sent the list are recorded in one permanent history entry per driver.
 */
package site.obvoro.npl.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;

@Component
@Description("同步司机到其他帐套")
@LastModified(name = "陈明", date = "2024-01-04")
public class QueueDriverSyncOrderCorp extends AbstractObjectQueue<QueueDriverSyncOrderCorpData> {

    private static final Logger log = LoggerFactory.getLogger(QueueDriverSyncOrderCorpData.class);

    @Override
    public Class<QueueDriverSyncOrderCorpData> getClazz() {
        return QueueDriverSyncOrderCorpData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueDriverSyncOrderCorpData entity) {
        // The key set is copied into a new HashSet because the group's own number is added below.
        Set<String> set = new HashSet<>(ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet());
        if (Utils.isEmpty(set)) {
            log.warn("该帐套不是集团帐套或未设置所属子公司！");
            // When getCorpMap gives no entries, the message returns true with nothing synced.
            return true;
        }
        String groupCorp = handle.getCorpNo();
        // Adding the group lets drivers from a subsidiary reach the group too; the set drops it if
        // already present.
        set.add(groupCorp);
        // Each entry is read by corp_no_ and driver_user_code_; a failure or missing driver skips
        // only that entry.
        for (Map<String, String> map : entity.getList()) {
            String sourceCorp = map.get("corp_no_");
            String driverUserCode = map.get("driver_user_code_");
            List<PAccessorysEntity> appendList = new ArrayList<>();
            try {
                // Only a source equal to the current company is read locally; any other source
                // needs remote calls.
                if (groupCorp.equals(sourceCorp)) {
                    DataSet sourceCar = EntityQuery.findDataSet(handle, DriverInfoEntity.class, ds -> ds.eq("driver_user_code_", driverUserCode)).disableStorage();
                    if (sourceCar.eof()) {
                        log.warn("同步司机附件到其他帐套失败！失败原因：未找到帐套 {} 下的司机 {} ！", sourceCorp, driverUserCode);
                        continue;
                    }
                    // Attachments are matched by the first driver row's driver_no_, type 司机 and
                    // the ordinal of 未删除, then converted to PAccessorysEntity.
                    FplServices.SvrEnclosureBase.search.callLocal(handle, DataRow.of("obj_code_", sourceCar.getString("driver_no_"), "type_", PAccessorysEntity.Type.司机, "status_", PAccessorysEntity.Status.未删除.ordinal()))
                            .getDataOutElseThrow().forEach(row -> appendList.add(row.asEntity(PAccessorysEntity.class)));
                } else {
                    RemoteToken remoteToken = new RemoteToken(handle, sourceCorp);
                    DataSet sourceCar = FplServices.SvrDriverInfoBase.search.callRemote(remoteToken, DataRow.of("driver_user_code_", driverUserCode)).getDataOutElseThrow();
                    if (sourceCar.eof()) {
                        log.warn("同步司机附件到其他帐套失败！失败原因：未找到帐套 {} 下的司机 {} ！", sourceCorp, driverUserCode);
                        continue;
                    }
                    FplServices.SvrEnclosureBase.search.callRemote(remoteToken, DataRow.of("obj_code_", sourceCar.getString("driver_no_"), "type_", PAccessorysEntity.Type.司机, "status_", PAccessorysEntity.Status.未删除.ordinal()))
                            .getDataOutElseThrow().forEach(row -> appendList.add(row.asEntity(PAccessorysEntity.class)));
                }
            } catch (ServiceExecuteException e) {
                // A failed source query skips the driver before any target is touched.
                log.warn("同步司机附件 {} 到其他帐套，同步附件失败，原因：查询指定帐套附件异常 => {}", driverUserCode, e.getMessage());
                continue;
            }

            // Looked up once per entry; without a plugin no target is sent anything and no history
            // is written.
            Optional<SynQueueEnclosurec_Impl> plugins = PluginsFactory.getPluginsOne(this, SynQueueEnclosurec_Impl.class);

            // Builds ",A,B" as targets succeed; substring(1) below drops the leading comma, giving
            // "A,B".
            String syncCorps = "";
            // HashSet iteration order is unspecified, so target order in the history text is not
            // fixed.
            for (String corp : set) {
                // The source company is never a target.
                if (corp.equals(sourceCorp)) {
                    continue;
                }
                try {
                    DataSet ds;
                    // The group as target is searched locally, so a subsidiary's driver is also
                    // checked in the group.
                    if (corp.equals(groupCorp)) {
                        ds = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("driver_user_code_", driverUserCode)).getDataOutElseThrow();
                    } else {
                        RemoteToken remoteToken = new RemoteToken(handle, corp);
                        ds = FplServices.SvrDriverInfoBase.search.callRemote(remoteToken, DataRow.of("driver_user_code_", driverUserCode)).getDataOutElseThrow();
                    }
                    // A target without this driver, a source with no attachments, or no plugin to
                    // send them: the target is skipped and not recorded.
                    if (ds.eof() || Utils.isEmpty(appendList) || !plugins.isPresent()) {
                        continue;
                    }
                    // The target's own driver_no_ is passed, not the source's.
                    plugins.get().syncSendQueueEnclosure(handle, corp, appendList, ds.getString("driver_no_"));
                    syncCorps = syncCorps.concat("," + corp);
                } catch (ServiceExecuteException e) {
                    // A failing target is logged and left out of syncCorps, and the loop continues
                    // with the remaining companies.
                    log.warn(e.getMessage(), e);
                }
            }
            if (!Utils.isEmpty(syncCorps)) {
                // Written at HistoryLevel.Forever only if at least one target was sent the
                // attachments.
                String msg = String.format("同步司机附件到其他帐套，将司机 %s，由 %s 帐套同步到其他帐套 (%s)！", driverUserCode, sourceCorp, syncCorps.substring(1));
                HistoryLevel.Forever.append(handle, HistoryType.司机管理, msg);
            }
        }
        // Returns true even when entries were skipped or targets failed; those cases show only in
        // the log.
        return true;
    }

    /**
     * Receives the target company number, the source attachments and the target's driver number.
     */
    public interface SynQueueEnclosurec_Impl extends PluginsImpl {
        void syncSendQueueEnclosure(IHandle handle, String sorpNo, List<PAccessorysEntity> appendList, String driverNo);
    }
}
