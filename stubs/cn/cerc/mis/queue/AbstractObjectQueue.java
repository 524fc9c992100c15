// Stand-in for the framework's object queue: messages on a Redis list, consumed by a thread that calls execute as the sender.
package cn.cerc.mis.queue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Session;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import redis.clients.jedis.Jedis;

public abstract class AbstractObjectQueue<T extends CustomMessageData> {
    private static final Logger log = LoggerFactory.getLogger(AbstractObjectQueue.class);
    private static final Gson gson = new Gson();
    private static volatile boolean running;
    private static Thread consumer;

    /** Class of the message data (to read messages back). */
    public abstract Class<T> getClazz();

    /** Handles one message as the sender's corp/user; true = done. */
    public abstract boolean execute(IHandle handle, T data);

    /** Redis list of this queue. */
    public String getQueueKey() {
        return "queue:" + ClassUtils.getUserClass(getClass()).getName();
    }

    /** Queues data for execute, with the corp and user of handle. */
    public void appendToLocal(IHandle handle, T data) {
        ISession session = handle.getSession();
        JsonObject message = new JsonObject();
        message.addProperty("corp", session.getCorpNo());
        message.addProperty("user", session.getUserCode());
        message.addProperty("userName", session.getUserName());
        message.add("data", gson.toJsonTree(data, getClazz()));
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.rpush(getQueueKey(), message.toString());
        }
    }

    /** Runs execute for one message text under a session of its sender; the session is closed afterwards. */
    void consume(String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        T data = gson.fromJson(message.get("data"), getClazz());
        try (Session session = new Session(message.get("corp").getAsString(), message.get("user").getAsString(),
                message.get("userName").getAsString())) {
            if (!execute(new Handle(session), data))
                log.warn("{} did not finish message {}", getQueueKey(), text);
        } catch (RuntimeException e) {
            log.error("{} failed on message {}: {}", getQueueKey(), text, e.getMessage(), e);
        }
    }

    /** The queue beans of the application, by queue key. */
    private static Map<String, AbstractObjectQueue<?>> queues() {
        Map<String, AbstractObjectQueue<?>> result = new HashMap<>();
        ApplicationContext context = Application.getContext();
        if (context == null)
            return result;
        for (AbstractObjectQueue<?> queue : context.getBeansOfType(AbstractObjectQueue.class).values())
            result.put(queue.getQueueKey(), queue);
        return result;
    }

    /** Consumes every waiting message of every queue in this thread; returns how many ran. */
    public static int runPending() {
        int count = 0;
        for (AbstractObjectQueue<?> queue : queues().values()) {
            while (true) {
                String text;
                try (Jedis jedis = JedisFactory.getJedis()) {
                    text = jedis.lpop(queue.getQueueKey());
                }
                if (text == null)
                    break;
                queue.consume(text);
                count++;
            }
        }
        return count;
    }

    /** Starts the consumer thread (the web start does this); a second call does nothing. */
    public static synchronized void startConsumer() {
        if (consumer != null && consumer.isAlive())
            return;
        running = true;
        consumer = new Thread(AbstractObjectQueue::consumeLoop, "queue-consumer");
        consumer.setDaemon(true);
        consumer.start();
    }

    /** Stops the consumer thread and waits for it. */
    public static synchronized void stopConsumer() {
        running = false;
        if (consumer == null)
            return;
        try {
            consumer.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        consumer = null;
    }

    public static boolean isConsumerRunning() {
        return running && consumer != null && consumer.isAlive();
    }

    private static void consumeLoop() {
        while (running) {
            try {
                Map<String, AbstractObjectQueue<?>> queues = queues();
                if (queues.isEmpty()) {
                    Thread.sleep(1000);
                    continue;
                }
                List<String> popped;
                try (Jedis jedis = JedisFactory.getJedis()) {
                    popped = jedis.blpop(1, queues.keySet().toArray(new String[0]));
                }
                if (popped != null && popped.size() == 2)
                    queues.get(popped.get(0)).consume(popped.get(1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.error("queue consumer: {}", e.getMessage(), e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
