// Stand-in for the platform's message sender: stores a user message in table s_message.
package site.obvoro.common.message.sender;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public abstract class AbstractMessageSender {
    private final String toUserCode;
    private final String subject;
    private final String content;

    protected AbstractMessageSender(String toUserCode, String subject, String content) {
        this.toUserCode = toUserCode;
        this.subject = subject;
        this.content = content;
    }

    /** Stores the message (unread, Status_ 0) for the receiver, sent by the handle's user. */
    public void send(IHandle handle) throws Exception {
        Connection conn = MysqlServer.getConnection(handle.getSession());
        try (PreparedStatement ps = conn.prepareStatement("insert into s_message "
                + "(CorpNo_,FromUser_,ToUser_,Subject_,Content_,Sender_,Status_,AppDate_) values (?,?,?,?,?,?,0,?)")) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, handle.getUserCode());
            ps.setString(3, toUserCode);
            ps.setString(4, subject);
            ps.setString(5, content);
            ps.setString(6, getClass().getSimpleName());
            ps.setTimestamp(7, new Timestamp(System.currentTimeMillis() / 1000 * 1000));
            ps.executeUpdate();
        }
    }
}
