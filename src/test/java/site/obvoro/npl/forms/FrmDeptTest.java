/*
 * Drives the fleet pages through TestEnv's simulated requests and checks both the rendered HTML
 * and the rows stored behind them. Each test builds its fleets with addFleet, which posts the
 * append form and reads the new code back by name through SvrDept.downloadDeptInfo. The tests then
 * cover list filtering, per-corp visibility, edits, sub-fleet numbering and the Excel quotation
 * export. Success messages are checked on the page fetched after a redirect, because the list test
 * shows they appear there once and are then gone.
 */
package site.obvoro.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.io.ByteArrayInputStream;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** Fleets list, add, edit, sub-fleet and quotation export, as a browser runs them. */
public class FrmDeptTest {

    @BeforeEach
    public void setUp() throws Exception {
        // Runs before every test, so each test builds its own fleets on whatever TestEnv.reset
        // leaves behind.
        TestEnv.reset();
    }

    /**
     * Posts the append form as a browser would, with affiliation type "1" and empty payee and
     * captain fields, then returns the generated Code_ by looking the fleet up by name. The lookup
     * is by name, so each test gives its fleets distinct names.
     */
    private String addFleet(String name, String remark) throws Exception {
        MockHttpServletResponse resp = TestEnv.page("FrmDept.append", "Name_", name, "affiliated_type_", "1",
                "payee_no_", "", "captain_token_", "", "Remark_", remark, "opera", "append");
        // A successful append redirects to the list, while a refused one renders the form with its
        // error. This assertion therefore also checks that the save passed.
        assertEquals("FrmDept", resp.getRedirectedUrl());
        // callLocal runs the service in-process with the test handle, so the code comes from
        // storage rather than from the page.
        DataSet ds = FplServices.SvrDept.downloadDeptInfo.callLocal(TestEnv.handle(), DataRow.of("Name_", name))
                .dataOut();
        return ds.getString("Code_");
    }

    @Test
    public void listShowsAddedFleetOnce() throws Exception {
        addFleet("甲", "第一车队");
        // The first list visit after the append carries the success message that the append set.
        String html = TestEnv.page("FrmDept").getContentAsString();
        assertTrue(html.contains("车队【甲】添加成功！"));
        // Matching ">甲<" targets the name as cell text; the message holds the name only inside
        // brackets.
        assertTrue(html.contains(">甲<"));
        // the message is shown once only
        assertFalse(TestEnv.page("FrmDept").getContentAsString().contains("添加成功"));
    }

    @Test
    public void searchTextAndStatusFilter() throws Exception {
        addFleet("甲", "");
        String code = addFleet("乙", "");
        // Marks the second fleet stopped directly in the table, so the status filter below has a
        // row to hide.
        TestEnv.sql("update dept set Disable_=1 where Code_='%s'", code);
        // Here the text search alone excludes 乙 by name, whatever its status.
        String html = TestEnv.page("FrmDept", "SearchText_", "甲", "submit", "search").getContentAsString();
        assertTrue(html.contains(">甲<"));
        assertFalse(html.contains(">乙<"));
        // 使用中 by default hides the stopped fleet, 所有记录 shows it
        html = TestEnv.page("FrmDept", "SearchText_", "", "Disable_", "false", "submit", "search").getContentAsString();
        assertFalse(html.contains(">乙<"));
        // An empty Disable_ applies no status filter, so the stopped fleet shows again.
        html = TestEnv.page("FrmDept", "SearchText_", "", "Disable_", "", "submit", "search").getContentAsString();
        assertTrue(html.contains(">乙<"));
    }

    @Test
    public void appendRefusesEmptyName() throws Exception {
        // Only the name and opera are posted. The empty name is refused and the form is rendered
        // with the error instead of redirecting.
        String html = TestEnv.page("FrmDept.append", "Name_", "", "opera", "append").getContentAsString();
        assertTrue(html.contains("车队名称不允许为空"));
    }

    @Test
    public void otherCorpDoesNotSeeFleets() throws Exception {
        String code = addFleet("甲", "");
        // pageAs switches corp and user, and the list shows only the caller's corp's fleets.
        String html = TestEnv.pageAs(TestEnv.CORP2, TestEnv.USER2, "FrmDept").getContentAsString();
        assertFalse(html.contains(">甲<"));
        // Even with the exact code, another corp's fleet is reported as missing on the edit page.
        html = TestEnv.pageAs(TestEnv.CORP2, TestEnv.USER2, "FrmDept.modify?code=" + code).getContentAsString();
        assertTrue(html.contains("该车队资料不存在！"));
    }

    @Test
    public void modifyChangesRemark() throws Exception {
        String code = addFleet("甲", "旧备注");
        // Unlike append, opera is empty here, and the modify page saves and renders its success
        // message directly rather than redirecting.
        String html = TestEnv.page("FrmDept.modify", "code", code, "Name_", "甲", "affiliated_type_", "2",
                "Remark_", "新备注", "opera", "").getContentAsString();
        assertTrue(html.contains("【甲】资料修改成功！"));
        // Reads the row back through SvrDept.download keyed by Code_ to confirm that both the
        // remark and the affiliation type were stored.
        DataSet ds = FplServices.SvrDept.download.callLocal(TestEnv.handle(), DataRow.of("Code_", code)).dataOut();
        assertEquals("新备注", ds.getString("Remark_"));
        assertEquals(2, ds.getInt("affiliated_type_"));
        // An empty name on modify is refused with its own wording, which differs from the append
        // check.
        html = TestEnv.page("FrmDept.modify", "code", code, "Name_", "", "opera", "").getContentAsString();
        assertTrue(html.contains("车队名称不能为空！"));
    }

    @Test
    public void subFleetCodeUnderParent() throws Exception {
        String code = addFleet("甲", "");
        // The later posts carry no code, so the parent for both children comes from this visit,
        // which must come first.
        TestEnv.page("FrmDept.appendChild?code=" + code);
        MockHttpServletResponse resp = TestEnv.page("FrmDept.appendChild", "Name_", "甲一队", "Remark_", "",
                "affiliated_type_", "0", "opera", "");
        // Success redirects back to the same child form, and the next GET of that form shows the
        // message.
        assertEquals("FrmDept.appendChild", resp.getRedirectedUrl());
        String html = TestEnv.page("FrmDept.appendChild").getContentAsString();
        assertTrue(html.contains("子车队【甲一队】增加成功！"), html);
        TestEnv.page("FrmDept.appendChild", "Name_", "甲二队", "affiliated_type_", "0", "opera", "");
        // Filtering by PCode returns only the children of this parent, so exactly the two new
        // sub-fleets are expected.
        DataSet ds = FplServices.SvrDept.download.callLocal(TestEnv.handle(), DataRow.of("PCode", code)).dataOut();
        assertEquals(2, ds.size());
        assertTrue(ds.locate("Name_", "甲一队"));
        // A child's code is the parent code plus a running number starting at 1001. For parent
        // code X, the first child is X1001 and the second is X1002.
        assertEquals(code + "1001", ds.getString("Code_"));
        assertTrue(ds.locate("Name_", "甲二队"));
        assertEquals(code + "1002", ds.getString("Code_"));
    }

    @Test
    public void exportQuotationOfTheFleet() throws Exception {
        String code = addFleet("甲", "");
        // Both detail rows belong to the same corp, but only DB001 carries this fleet's code, so
        // the export has to filter by department.
        TestEnv.sql("insert into proc_depute_detail (CorpNo_,TBNo_,It_,TBDate_,DeptCode_,PartCode_,Desc_,Num_,OriUP_) "
                + "values ('%s','DB001',1,'2026-12-10','%s','P01','运费',10,250), "
                + "('%s','DB002',1,'2026-12-10','other','P02','装卸',1,50)", TestEnv.CORP, code, TestEnv.CORP);
        // The date range covers both rows, so only the deptCode filter can drop DB002.
        MockHttpServletResponse resp = TestEnv.page("FrmDept.exportProcUP", "deptCode", code,
                "TBDate_From", "2026-12-01", "TBDate_To", "2026-12-31", "submit", "search");
        assertTrue(resp.getContentType().startsWith("application/vnd.ms-excel"));
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray())).getSheet(0);
        // jxl counts from zero: two rows means the header plus the one matching line, and cell
        // (0,1) is the first data cell.
        assertEquals(2, sheet.getRows());
        assertEquals("单号", sheet.getCell(0, 0).getContents());
        assertEquals("DB001", sheet.getCell(0, 1).getContents());
    }
}
