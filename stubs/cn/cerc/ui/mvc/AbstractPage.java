// Stand-in for the framework's page base class (the app only imports it).
package cn.cerc.ui.mvc;

public abstract class AbstractPage {
}
