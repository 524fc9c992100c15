// Stand-in for the framework's page: the result of a form method, written to the response.
package cn.cerc.mis.core;

public interface IPage {

    /** Writes this page to the form's response (HTML, a redirect or JSON); returns null. */
    String execute() throws Exception;
}
