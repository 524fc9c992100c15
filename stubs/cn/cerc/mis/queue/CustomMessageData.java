// Stand-in for the framework's queue message base: subclasses are bean-like classes serialised as JSON.
package cn.cerc.mis.queue;

public class CustomMessageData {
}
