/*
 * Renders an information header block: a title, an authentication label optionally wrapped in a
 * link, an optional link from a UrlRecord, then name and value lines in the order added. Setters
 * return this for chaining, and output writes the block before calling the parent output. The
 * constructor registers stylesheets with the enclosing UIPage, adding the PC one only on non-phone
 * pages.
 */
package site.obvoro.npl;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.ui.page.UIPage;

@LastModified(name = "李伟", date = "2023-11-30")
public class UIInfoTopic extends UIComponent {
    private String title = "";
    private boolean isAuth = false;//是否已认证
    private String authName = "";//认证标题
    private String authUrl = "";//认证连接
    private UrlRecord url;
    /**
     * LinkedHashMap keeps lines in insertion order; adding an existing name overwrites its value
     * in place.
     */
    private Map<String, String> lines = new LinkedHashMap<>();

    public UIInfoTopic(UIComponent owner) {
        super(owner);
        UIPage page = (UIPage)owner.findOwner(UIPage.class);
        if(page != null) {
            page.addOriginalCssFile("css/ui/UIInfoTopic.css");
            if(!isPhone())
                page.addOriginalCssFile("css/ui/UIInfoTopic_pc.css");
        }
    }

    public UIInfoTopic addLine(String name, String value) {
        this.lines.put(name,value);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public UIInfoTopic setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Created lazily so output can call getUrl without a null check; an empty URL leaves the link
     * out.
     */
    public UrlRecord getUrl() {
        if (url == null) {
            url = new UrlRecord();
        }
        return url;
    }

    public UIInfoTopic setUrl(UrlRecord url) {
        this.url = url;
        return this;
    }

    /**
     * Sets only the flag; authName and authUrl keep their earlier values.
     */
    public UIInfoTopic isAuth(boolean isAuth) {
        this.isAuth = isAuth;
        return this;
    }

    public UIInfoTopic setAuth(boolean status, String authName) {
        this.isAuth = status;
        this.authName = authName;
        return this;
    }

    public UIInfoTopic setAuth(boolean status, String authName,String authUrl) {
        this.isAuth = status;
        this.authName = authName;
        this.authUrl = authUrl;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='infoTopic'>");
        html.println("<div class='topicHead'>");
        html.println("<span class='topicTitle'>%s</span>",title);
        // Both checks test the same authUrl, so the anchor around the auth label is opened and
        // closed together.
        if(!Utils.isEmpty(authUrl))
            html.println("<a class='topicAuthUrl' href='%s'>",authUrl);
        // isAuth only adds the isAuth class; authName is written either way, even when empty.
        html.println("<span class='topicAuth%s'>%s</span>",isAuth?" isAuth":"",authName);
        if(!Utils.isEmpty(authUrl))
            html.println("</a>");
        if(!Utils.isEmpty(getUrl().getUrl()))
            html.println("<span class='topicLink'><a href='%s'>%s</a></span>",getUrl().getUrl(),getUrl().getName());
        html.println("</div>");
        html.println("<div class='topicList'>");
        for(String key:lines.keySet()) {
            html.println("<div><span>%s：</span><span>%s</span></div>",key,lines.get(key));
        }
        html.println("</div>");
        html.println("</div>");
        super.output(html);
    }

}
