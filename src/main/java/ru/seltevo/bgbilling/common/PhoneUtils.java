package ru.seltevo.bgbilling.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/** 
 * Методы для форматирования телефонов к виду, заданному строкой формата.
 */
public class PhoneUtils
{
    /**
     * Чтение телефонов из переданного значения параметра PhoneParamValue с
     * упаковкой в переданный формат.
     * 
     * @param phoneValue параметр с телефонами
     * @param format формат
     * @return список телефонов, разделенный "; "
     */
    public final static String getPhones(PhoneParamValue phoneValue, String format)
    {
        // A null or empty value yields an empty string rather than null.
        if( phoneValue == null || phoneValue.size() == 0 )
            return "";

        final int count = phoneValue.size();
        final List<KeyValue<String, String>> phoneList = new ArrayList<KeyValue<String, String>>( count );
        
        for( int index = 0; index < count; index++ )
        {
            PhoneParamItem phoneItem = phoneValue.getPhoneItem( index );
            phoneList.add( new KeyValue<String, String>( phoneItem.getPhone(), phoneItem.getComment() ) );
        }

        return joinPhones( phoneList, format );
    }

    /**
     * Чтение телефонов из переданного значения EntityAttrPhone с
     * упаковкой в переданный формат.
     * 
     * @param phoneValue параметр с телефонами
     * @param format формат
     * @return список телефонов, разделенный "; "
     */
    public final static String getPhones(EntityAttrPhone phoneValue, String format)
    {
        // phoneValue itself must not be null; only a null or empty contact list yields an empty
        // string.
        if( phoneValue.getContactList() == null || phoneValue.getContactList().size() == 0 )
            return "";

        final int count = phoneValue.getContactList().size();
        final List<KeyValue<String, String>> phoneList = new ArrayList<KeyValue<String, String>>( count );
        
        for( int index=0; index < count; index++ )
        {
            EntityAttrPhone.PhoneContact phone = phoneValue.getContactList().get( index );
            phoneList.add( new KeyValue<String, String>(phone.getPhone(), phone.getComment() ) );
        }

        return joinPhones( phoneList, format );
    }

    /**
     * Each entry is the formatted phone plus its comment in brackets when not blank; e.g. "a" and
     * "b" with no comments and an empty format give "a; b".
     */
    private final static String joinPhones(Collection<KeyValue<String, String>> phones, String format)
    {
        StringBuilder result = new StringBuilder( 64 );

        for( KeyValue<String, String> phone : phones )
        {
            // The phone is trimmed before formatting, so a null phone throws.
            result.append( phoneToFormat( format, phone.getKey().trim() ) );
            if( Utils.notBlankString( phone.getValue() ) )
                result.append('[').append( phone.getValue() ).append(']');
            result.append( "; " );
        }
        // Removes the "; " after the last entry; skipped for an empty list.
        if( result.length() > 0 )
            result.setLength( result.length()-2 );

        return result.toString();
    }

    /**
     * Преобразование телефона к указанному формату.
     * 
     * @param format формат, если пустой то не меняем формат
     * @param phone телефон в любом формате
     * @return телефон в формате
     */
    public static String phoneToFormat(String format, String phone)
    {
        // ничего не делаем если формат пустой
        if( Utils.isEmptyString( format ) )
            return phone;
        
        // The prefix map is rebuilt on every call; to format many phones, build it once with
        // prefixMap and use the map overload.
        return phoneToFormat( prefixMap( format ), phone );
    }
    
    /**
     * Преобразование списка форматов через запятую к виду: ключ - длина префикса,
     * значение - список форматов с префиксом этой длины.
     * 
     * @param format форматы через запятую
     * @return карта длин-префиксов или null если нечего обрабатывать
     */
    public static Map<Integer, List<String>> prefixMap(String format)
    {
        // ничего не делаем если формат пустой
        if( Utils.isEmptyString( format ) )
            return null;
        
        // Split without trimming, so a space after a comma stays in the next format and is copied
        // to the output as a literal.
        String[] formats = format.split( "," );
        
        // кеш форматов в карту
        Map<Integer, List<String>> formatMap = new HashMap<Integer, List<String>>();
        for( int i=0; i<formats.length; i++ )
        {
            // Grouped by the length of the phoneUnformatted form; within a group input order is
            // kept, so the first listed match wins.
            int len = EntityAttrPhone.phoneUnformatted( formats[i] ).length();
            List<String> list = formatMap.get( len );
            if( list == null )
            {
                list = new ArrayList<String>();
                formatMap.put(len, list);
            }
            list.add( formats[i] );
        }
        
        return formatMap;
    }
    
    /**
     * Преобразование телефона к формату, выбранному из карты форматов
     * (выбирается формат с самым длинным подходящим префиксом).
     * Символы формата, кроме цифр и 'X', переносятся в результат как есть.
     * 
     * @param formatMap карта длин-префиксов
     * @param phone телефон в любом формате
     * @return телефон в формате
     */
    public static String phoneToFormat( final Map<Integer, List<String>> formatMap, String phone )
    {
        // не выполняем если нет формата
        if( formatMap == null || formatMap.size() == 0 )
            return phone;
        
        // выбираем формат и ищем самый длинный формат подходящий к номеру
        // уточняем формат от самых длинных префиксов к более коротким    
        // на выходе получаем строку формата максимальной длины
        String formatBest = "";
        // Lengths are tried from the raw phone length down to 0, so a longer matching prefix wins
        // over a shorter one.
        for( int i = phone.length(); i >= 0; i-- )
        {
            List<String> formats = formatMap.get( Integer.valueOf( i ) );
            if( formats == null )
                continue;

            // номер без форматирования
            String phoneUnformatted = EntityAttrPhone.phoneUnformatted( phone );

            // лучший формат, лучшим считаем самый длинный префикс
            for( String format : formats )
            {
                String f = EntityAttrPhone.phoneUnformatted( format );
                if( f.length() > phoneUnformatted.length() )
                    continue;
                
                if( phoneUnformatted.startsWith( f ) )
                {
                    formatBest = format;
                    break;
                }
            }
            
            if( !Utils.isBlankString( formatBest ) )
                break;
        }
        
        // ничего не делаем если не нашли формат
        if( Utils.isBlankString( formatBest ) )
            return phone;

        // если длина номера превышает количество символов в шаблоне, то удаляем лишние цифры
        if( phone.length() > formatBest.length() )
            phone = phone.substring( 0, formatBest.length() );
        
        // порезаем строку по формату
        int i = 0; // формат
        int j = 0; // строка
        StringBuilder sb = new StringBuilder();
        // A digit or 'X' in the format takes the next phone character as is; any other format
        // character, lowercase 'x' included, is copied and takes none. E.g. format "(XXX) XXX"
        // with phone "1234567" gives "(123) 456" here.
        while( i < formatBest.length() && j < phone.length() ) 
        {
            if( Character.isDigit( formatBest.charAt( i ) ) || formatBest.charAt( i ) == 'X' )
            {
                sb.append( phone.charAt( j ) );
                i++;
                j++;
            }
            else
                sb.append( formatBest.charAt( i++ ) );
        }
        
        // Phone characters left once the format is used up are appended unchanged; in the example
        // this adds "7", giving "(123) 4567".
        if( j < phone.length() )
            sb.append( phone.substring( j ) );
        
        return sb.toString();
    }
}
