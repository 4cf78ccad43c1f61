/*
 * Turns an implementing object into JSON and fills it back from JSON by reflection over its
 * fields, including those of every superclass below Object. toJson gathers fields through
 * getAllFields and puts each value into a JSONObject. fromJson parses the text to a map and passes
 * each entry to setField, which climbs the class chain to find the named field. An error on one
 * field is printed and that field skipped, so either direction can finish with a partial result.
 */
package ru.seltevo.bgbilling.plugins.sbpilot.common.bean;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public interface JsoneableModel {

    /**
     * Appends the declared fields of type, static ones included, then recurses upward, so subclass
     * fields come before superclass fields; the recursion stops before Object.
     */
    static void getAllFields(List<Field> fields, Class<?> type) {
        fields.addAll(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
            getAllFields(fields, type.getSuperclass());
        }
    }

    /**
     * Вывести содержимое полей класса в формате json
     */
    default String toJson(int indent) {
        List<Field> fields = new ArrayList<>();
        getAllFields(fields, this.getClass());

        JSONObject jsonObject = new JSONObject();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                // A null value makes JSONObject.put remove the key, so null fields are left out;
                // if a subclass field hides a superclass field of the same name, the superclass
                // value is put later and wins.
                jsonObject.put(field.getName(), field.get(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString(indent);
    }

    default String toJson() {
        return toJson(0);
    }

    /**
     * Looks the field up on type and, on NoSuchFieldException, retries on the superclass with the
     * original value; once Object is reached the exception is rethrown.
     */
    static void setField(Object target, Class<?> type, String fieldName, Object fieldValue) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = fieldValue;
            if (field.getType() == BigDecimal.class && value instanceof Number) {
                value = new BigDecimal(value.toString());
            } else if (field.getType() == Date.class && value instanceof String) {
                try {
                    // Locale.US keeps the day and month names English whatever the default locale;
                    // a ParseException becomes IllegalArgumentException, which fromJson prints and
                    // skips.
                    value = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse((String) value);
                } catch (ParseException pe) {
                    throw new IllegalArgumentException(pe);
                }
            }
            field.set(target, value);
        } catch (NoSuchFieldException e) {
            Class<?> superclass = type.getSuperclass();
            if (superclass != Object.class) {
                setField(target, superclass, fieldName, fieldValue);
            } else {
                throw e;
            }
        }
    }

    /**
     * Заполнить поля класса по json-строке
     */
    default void fromJson(String str) {
        // Malformed JSON makes this constructor throw, and that reaches the caller; keys with no
        // matching field are printed and skipped, and fields missing from the JSON keep their
        // values.
        JSONObject jsonObject = new JSONObject(str);
        // Values are set without conversion, except numbers for BigDecimal fields and Date.toString
        // strings for Date fields. A Long for an int field makes Field.set throw; that entry is
        // printed and skipped, and the field keeps its old value.
        Map<String, Object> map = jsonObject.toMap();
        Set<Entry<String, Object>> entrySet = map.entrySet();
        for (Entry<String, Object> entry : entrySet) {
            String fieldName = entry.getKey();
            Object fieldValue = entry.getValue();
            try {
                setField(this, this.getClass(), fieldName, fieldValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
