// Stand-in for the platform's default in-app message (a plain subject and text to one user).
package site.obvoro.common.message.sender;

public class MVDefaultSender extends AbstractMessageSender {

    public MVDefaultSender(String toUserCode, String subject, String content) {
        super(toUserCode, subject, content);
    }
}
