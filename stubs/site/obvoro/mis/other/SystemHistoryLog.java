// Stand-in for the platform's entity history logger: turns an entity write into a history text and row.
package site.obvoro.mis.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.History;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.HistoryTypeEnum;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;

/**
 * Reads the entity's @History fields. For an insert or delete the content lists them all; for an
 * update the content names the master fields and the message lists the changed fields (an update
 * that changes none is not logged). Subclasses override the protected execute to word and file
 * the entry themselves.
 */
public class SystemHistoryLog implements HistoryLoggerImpl {
    private final HistoryType historyType;

    /** For subclasses that override execute(SqlQuery, ...) and choose their own history type. */
    protected SystemHistoryLog() {
        this.historyType = null;
    }

    public SystemHistoryLog(HistoryType historyType) {
        this.historyType = historyType;
    }

    @Override
    public void execute(IHandle handle, CustomEntity entity, HistoryTypeEnum type, DataRow before) {
        StringBuffer masterContent = new StringBuffer();
        StringBuffer msgContent = new StringBuffer();
        for (Field field : historyFields(entity.getClass())) {
            History history = field.getAnnotation(History.class);
            Object value = read(field, entity);
            if (type == HistoryTypeEnum.UPDATE) {
                if (history.master())
                    add(masterContent, caption(field), display(field, value));
                Object old = before == null ? null : before.getValue(field.getName());
                if (!same(old, value))
                    add(msgContent, caption(field), display(field, old) + " -> " + display(field, value));
            } else {
                add(masterContent, caption(field), display(field, value));
            }
        }
        if (type == HistoryTypeEnum.UPDATE && msgContent.length() == 0)
            return;
        MysqlQuery dsMaster = new MysqlQuery(handle);
        dsMaster.append();
        dsMaster.current().loadFromEntity(entity);
        execute(dsMaster, type, entityName(entity.getClass()), masterContent, msgContent);
    }

    /** Writes the entry under the history type given to the constructor, kept one year. */
    protected void execute(SqlQuery dsMaster, HistoryTypeEnum type, String entityName, StringBuffer masterContent,
            StringBuffer msgContent) {
        String text = switch (type) {
            case INSERT -> String.format("新增了 %s 新增内容=> %s；", entityName, masterContent);
            case UPDATE -> String.format("更新了 %s 更新内容=> %s；更改了：%s", entityName, masterContent, msgContent);
            case DELETE -> String.format("删除了 %s 删除内容=> %s；", entityName, masterContent);
            default -> throw new IllegalArgumentException("unknown history type " + type);
        };
        HistoryLevel.Year1.append(dsMaster, historyType, text);
    }

    private static List<Field> historyFields(Class<?> clazz) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != CustomEntity.class && c != Object.class; c = c.getSuperclass())
            chain.add(0, c);
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(History.class))
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String entityName(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != CustomEntity.class; c = c.getSuperclass()) {
            Description description = c.getAnnotation(Description.class);
            if (description != null)
                return description.value();
            Table table = c.getAnnotation(Table.class);
            if (table != null)
                return table.name();
        }
        return clazz.getSimpleName();
    }

    private static String caption(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null && !column.name().isEmpty() ? column.name() : field.getName();
    }

    private static Object read(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void add(StringBuffer sb, String caption, String value) {
        if (sb.length() > 0)
            sb.append("，");
        sb.append(caption).append(":").append(value);
    }

    /** Text for the log: enum constants (or their stored ordinals) by name. */
    private static String display(Field field, Object value) {
        if (value == null)
            return "";
        if (field.getType().isEnum()) {
            Object[] items = field.getType().getEnumConstants();
            if (value instanceof Number num && num.intValue() >= 0 && num.intValue() < items.length)
                return ((Enum<?>) items[num.intValue()]).name();
            if (value instanceof String text && text.matches("\\d+") && Integer.parseInt(text) < items.length)
                return ((Enum<?>) items[Integer.parseInt(text)]).name();
        }
        if (value instanceof Enum<?> item)
            return item.name();
        return value.toString();
    }

    /** Compares a loaded column value with the entity value the way they are stored. */
    private static boolean same(Object old, Object value) {
        return stored(old).equals(stored(value));
    }

    private static String stored(Object value) {
        if (value == null)
            return "";
        if (value instanceof Enum<?> item)
            return String.valueOf(item.ordinal());
        if (value instanceof Boolean flag)
            return flag ? "1" : "0";
        if (value instanceof Number num)
            return new BigDecimal(num.toString()).stripTrailingZeros().toPlainString();
        String text = value.toString();
        if ("true".equals(text))
            return "1";
        if ("false".equals(text))
            return "0";
        if (text.matches("-?\\d+(\\.\\d+)?"))
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        return text;
    }
}
