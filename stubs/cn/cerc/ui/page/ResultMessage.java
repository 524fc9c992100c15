// Stand-in for the framework's import result message: the last parameter of IimportExcel.importAfter.
package cn.cerc.ui.page;

public class ResultMessage {
}
