// Stand-in for the platform's page: a whole HTML document (header, message, content, toolbar, footer) written to the form's response.
package site.obvoro.common.ui.page;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.ClassUtils;

import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

public class UIPage extends UIComponent implements IPage {
    private static final String JQUERY = "webjars/jquery/3.7.1/jquery.min.js";
    /** The platform's own script on every page (submitForm, the pickers ...). */
    private static final String COMMON = "js/common.js";
    private final IForm form;
    private final UIHeader header;
    private final UIDocument document;
    private final UIToolbar toolbar;
    private final UIFooter footer;
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private String message = "";
    private String searchWaitingId;

    public UIPage(IForm form) {
        super(null);
        this.form = form;
        this.header = new UIHeader(this);
        this.document = new UIDocument(this);
        this.toolbar = new UIToolbar(this);
        this.footer = new UIFooter(this);
    }

    public IForm getForm() {
        return form;
    }

    @Override
    public boolean isPhone() {
        return form != null && new AppClient(form.getRequest()).isPhone();
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar() {
        return toolbar;
    }

    public UIToolbar getToolBar(IForm form) {
        return toolbar;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public UIDocument getDocument() {
        return document;
    }

    /** The body container: owner of the page's forms, grids and blocks. */
    public UIComponent getContent() {
        return document.getContent();
    }

    /** Shows text in the page's message box; returns the page. */
    public UIPage setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public void addCssFile(String file) {
        if (!cssFiles.contains(file))
            cssFiles.add(file);
    }

    /** A stylesheet given as is (a path from the web root). */
    public void addOriginalCssFile(String file) {
        addCssFile(file);
    }

    public void addScriptFile(String file) {
        if (!scriptFiles.contains(file))
            scriptFiles.add(file);
    }

    /** Viewer assets bundled with the platform: here they are plain files of the web root as well. */
    public void addSummerCssFile(String file) {
        addCssFile(file);
    }

    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }

    /** Script code written in a script block at the end of the page. */
    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** While the form with this id submits, the message box says the search is running. */
    public void setSearchWaitingId(String id) {
        this.searchWaitingId = id;
    }

    @Override
    public String execute() throws Exception {
        HtmlWriter html = new HtmlWriter();
        output(html);
        HttpServletResponse response = form.getResponse();
        response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();
        writer.print(html.toString());
        writer.flush();
        return null;
    }

    @Override
    public void output(HtmlWriter html) {
        String title = header.getPageTitle();
        if (title == null || title.isEmpty())
            title = defaultTitle();
        html.println("<!DOCTYPE html>");
        html.println("<html lang=\"zh-CN\">");
        html.println("<head>");
        html.println("<meta charset=\"UTF-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.println("<title>%s</title>", HtmlText.escape(title));
        html.println("<style>%s</style>", PAGE_STYLE);
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"%s\">", HtmlText.escape(resolve(file)));
        html.println("<script src=\"%s\"></script>", HtmlText.escape(resolve(JQUERY)));
        html.println("<script src=\"%s\"></script>", HtmlText.escape(resolve(COMMON)));
        for (String file : scriptFiles)
            html.println("<script src=\"%s\"></script>", HtmlText.escape(resolve(file)));
        html.println("</head>");
        html.println("<body class=\"%s%s\">", isPhone() ? "phone" : "pc", bodyClass());
        header.outputHeader(html, title, resolve(""));
        html.println("<div id=\"message\" class=\"uiMessage\"%s>%s</div>", message.isEmpty() ? " style=\"display:none\"" : "",
                HtmlText.escape(message));
        html.println("<main id=\"main\">");
        document.output(html);
        toolbar.output(html);
        html.println("</main>");
        footer.output(html);
        html.println("<script>");
        if (searchWaitingId != null) {
            html.println("$('#%s').on('submit', function () { $('#message').text('正在查询，请稍候...').show(); });",
                    searchWaitingId);
        }
        for (Consumer<HtmlWriter> code : scriptCodes) {
            code.accept(html);
            html.println("");
        }
        html.println("</script>");
        html.println("</body>");
        html.println("</html>");
    }

    /** Extra classes of the body element (with a leading space). */
    protected String bodyClass() {
        return "";
    }

    /** The page title when none is set: the form's menu name, else its class name. */
    private String defaultTitle() {
        if (form == null)
            return "";
        Class<?> clazz = ClassUtils.getUserClass(form.getClass());
        Webform webform = clazz.getAnnotation(Webform.class);
        return webform != null ? webform.name() : clazz.getSimpleName();
    }

    /** A path given relatively is taken from the web root. */
    private String resolve(String file) {
        if (file.startsWith("/") || file.startsWith("http:") || file.startsWith("https:"))
            return file;
        HttpServletRequest request = form == null ? null : form.getRequest();
        String context = request == null ? "" : request.getContextPath();
        return context + "/" + file;
    }

    private static final String PAGE_STYLE = String.join("\n",
            "body{margin:0;font-family:sans-serif;font-size:14px;color:#333;background:#f5f6f8;}",
            ".uiHeader{display:flex;align-items:center;gap:12px;padding:8px 16px;background:#2d6cb5;color:#fff;}",
            ".uiHeader a{color:#fff;text-decoration:none;}",
            ".uiHeader .leftMenu a:after{content:' >';}",
            ".uiHeader .pageTitle{font-weight:bold;font-size:16px;}",
            ".uiMessage{margin:8px 16px;padding:8px 12px;border:1px solid #f0c36d;background:#fff8e1;color:#b45f06;}",
            "#main{display:flex;gap:12px;padding:8px 16px;align-items:flex-start;}",
            "#content{flex:1;min-width:0;}",
            ".uiToolbar{width:240px;flex:none;}",
            "body.phone #main{flex-direction:column;}",
            "body.phone .uiToolbar{width:auto;}",
            ".uiSheet{background:#fff;border:1px solid #ddd;margin-bottom:8px;}",
            ".uiSheet .sheetCaption{padding:6px 8px;background:#eef2f7;font-weight:bold;}",
            ".uiSheet .sheetBody{padding:6px 8px;}",
            ".uiSheet .sheetBody p{margin:4px 0;}",
            ".uiFooter{position:sticky;bottom:0;display:flex;flex-wrap:wrap;gap:8px;padding:8px 16px;background:#fff;border-top:1px solid #ddd;}",
            ".uiFooter a,.uiFooter button{padding:4px 12px;border:1px solid #2d6cb5;border-radius:3px;background:#fff;color:#2d6cb5;text-decoration:none;cursor:pointer;font-size:14px;}",
            ".uiFormVertical .fieldItem{display:flex;gap:8px;margin:6px 0;align-items:center;}",
            ".uiFormVertical .fieldItem label{width:120px;text-align:right;flex:none;}",
            ".uiFormHorizontal{display:flex;flex-wrap:wrap;gap:8px 16px;align-items:center;margin-bottom:8px;}",
            ".uiFormHorizontal .fieldItem{display:flex;gap:4px;align-items:center;}",
            ".star{color:red;}",
            ".tableCard{display:inline-block;vertical-align:top;width:360px;margin:0 8px 8px 0;background:#fff;border:1px solid #ddd;}",
            ".tableCard .cardTitle{display:flex;justify-content:space-between;padding:6px 8px;background:#eef2f7;}",
            ".tableCard .cardBody{display:flex;gap:8px;padding:8px;}",
            ".tableCard .cardImage img{width:120px;height:80px;object-fit:cover;}",
            ".tableCard ul{list-style:none;margin:0;padding:0;}",
            ".tableCard li.secondary{color:#888;}",
            ".dbgrid{border-collapse:collapse;width:100%;background:#fff;}",
            ".dbgrid th,.dbgrid td{border:1px solid #ddd;padding:4px 6px;}");
}
