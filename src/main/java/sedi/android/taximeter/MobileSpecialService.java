/*
 * Converts one surcharge entry to and from a flat binary layout: two booleans, an int, then Name
 * and ServiceName, each as a byte length followed by its bytes.
 */
package sedi.android.taximeter;

import java.nio.ByteBuffer;
import java.util.Vector;

import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class MobileSpecialService
{
    /// <summary>
    /// Конструктор
    /// </summary>
    public MobileSpecialService()
    {
    }
    
    public MobileSpecialService(byte[] data)
    {
        // Fields are read in exactly the order serialize writes them; reordering either side
        // breaks every stored record.
        ByteBufferWrapper bbw = new ByteBufferWrapper(data);
        this.IsPercentage = bbw.getBoolean();
        this.Checked = bbw.getBoolean();
        this.Value = bbw.getInt();
        // The length prefix counts encoded bytes, not characters; new String uses the platform
        // default charset.
        this.Name = new String(bbw.getBytes(bbw.getInt()));
        this.ServiceName = new String(bbw.getBytes(bbw.getInt()));
    }

    /// <summary>
    /// Признак процентной надбавки (иначе фиксированная)
    /// </summary>
    public boolean IsPercentage;

    /// <summary>
    /// Признак выбранной надбавки
    /// </summary>
    public boolean Checked;

    /// <summary>
    /// Размер надбавки
    /// </summary>
    public int Value;

    /// <summary>
    /// Наименование услуги
    /// </summary>
    public String Name;

    /// <summary>
    /// Наименование спецуслуги
    /// </summary>
    public String ServiceName;

    public byte[] serialize()
    {
        // Pieces are collected first so the total size is known before the buffer is allocated.
        Vector<byte[]> array = new Vector<byte[]>();
        array.add(BinaryConverter.ToBinary(Boolean.valueOf(this.IsPercentage)));
        array.add(BinaryConverter.ToBinary(Boolean.valueOf(this.Checked)));
        array.add(BinaryConverter.ToBinary(this.Value));
        
        byte[] bytes = BinaryConverter.ToBinary(this.Name);
        array.add(BinaryConverter.ToBinary(bytes.length));
        array.add(bytes);
        
        bytes = BinaryConverter.ToBinary(this.ServiceName);
        array.add(BinaryConverter.ToBinary(bytes.length));
        array.add(bytes);
        
        array.trimToSize();

        int size = 0;
        for(int i = 0; i < array.size(); ++ i)
        {
            size += array.get(i).length;
        }

        // The buffer is sized to the exact sum of the parts, e.g. 1+1+4 bytes plus two length ints
        // and the two name byte arrays, so array() returns no padding.
        ByteBuffer buffer = ByteBuffer.allocate(size);

        for(byte[] buf : array)
            buffer.put(buf);

        return buffer.array();
    }
}
