/*
 * Static helpers that convert hex-style strings to byte lists and 16-bit words, and integers back
 * to uppercase hex text, plus a click debounce. The parsers left-pad input with '0' through
 * padLeft to whole alignment units, log it through MContext's debug tools, then parse two
 * characters per byte in the given base. The only shared state is lastClickTime, which only
 * isFastDoubleClick reads and writes.
 */
package com.talderia.mcframe.support;

import com.talderia.mcframe.lib.MContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Algorithm {

    /**
     * Time in ms of the last accepted click; it starts at 0, so the first call is never treated as
     * fast.
     */
    private static long lastClickTime;
    //1字节＝2个16进制字符

    /**
     * 字符串转为byte类型列表
     * @param source 原字符串
     * @param align 1 1字节 2 2字节 4四字节 8八字节
     * @return List<Byte>字节数组
     */
    public static List<Byte> StringToList(String source,int align,int frombase)
    {
        //切割16进制字符串
        int strLen=source.length();
        // Characters per alignment unit, and strRem is the zeros needed to reach whole units; e.g.
        // "ABC" with align 1 gives strRem 1, pads to "0ABC" and yields 0x0A, 0xBC in base 16.
        int strAlign=align*2;
        int strRem=(strAlign-strLen%strAlign)%strAlign;      //先去掉第一位的偏移
        int byteLen;
        List<Byte> listByte;
        if(strRem>0)
        {
            byteLen=(strLen+strRem)/2;
            listByte= new ArrayList<>(byteLen);
            source= padLeft(source,strLen+strRem);  //转化为偶数字节长度
        }
        else
        {
            byteLen=strLen/2;
            listByte= new ArrayList<>(byteLen);
        }
        //遍历列表
        MContext.Instance().GetDebugTools().Log("Algorithm","StringToList",source, 1);
        // The (byte) cast keeps the low 8 bits, so "FF" is stored as -1.
        for(int i=0,j=0;i<byteLen;i++,j=j+2)
        {
            String subStr=source.substring(j,j+2);
            listByte.add((byte) Integer.parseInt(subStr, frombase));
        }
        return listByte;
    }

    /**
     * 字符串转WORD字
     * @param source
     * @param frombase
     * @return
     */
    public static int StringToWord(String source,int align,int frombase)
    {
        int strLen=source.length();
        int strAlign=align*2;       //2即为一字节
        int strRem=(strAlign-strLen%strAlign)%strAlign;      //先去掉第一位的偏移
        // Pads to exactly strAlign characters, then reads only the first four; e.g. "1F" with
        // align 2 becomes "001F", giving 31. Fewer than four characters makes substring throw.
        if(strRem>0)
        {
            source= padLeft(source,strAlign);  //转化为偶数字节长度
        }
        MContext.Instance().GetDebugTools().Log("Algorithm","StringToList",source, 1);
        byte H_byte=(byte) Integer.parseInt(source.substring(0,2), frombase);
        byte L_byte=(byte) Integer.parseInt(source.substring(2,4), frombase);
        // Masking undoes the byte sign extension, so "FFFF" gives 65535.
        return (((int)H_byte&0xFF)<<8)|((int)L_byte&0xFF);
    }
    /**
     * 把一个WORD字转为HEX字符串
     * @param word
     * @return
     */
    public static String WordToHexString(int word)
    {
        // Only the low 16 bits are used; e.g. 0x12AB gives "12" + "AB".
        String strH= Algorithm.IntToHexString((byte) ((word&0xFF00)>>8));
        String strL= Algorithm.IntToHexString((byte) (word&0xFF));
        return strH+strL;
    }
    /**
     * 把一个字节转为HEX字符串
     * @param byte1
     * @return
     */
    public static String IntToHexString(int byte1)
    {   byte byteL,byteH;
        // Masking keeps each nibble in 0–15, so HexString never returns null here; -1 gives "FF".
        byteH=(byte) ((byte1&0xF0)>>4);       //去高位
        byteL=(byte) (byte1&0x0F);            //去低位
        return HexString(byteH)+HexString(byteL);
    }
    /**
     * 把两个byte字节转为一个int字
     * @param byte1,byte2
     * @return byte1 byte2
     */
    public static int CombineTwoBytes(int byte1,int byte2)
    {
        int res;
        // Parts are added, not masked, so the big-endian value results only for arguments in
        // 0–255; e.g. 0x12, 0x34 gives 0x1234.
        res=(byte1<<8)+byte2;
        return res;
    }
    /**
     * 把四个byte字节转为一个int字
     * @param byte1,byte2,byte3,byte4
     * @return byte1 byte2 byte3 byte4
     */
    public static int CombineFourBytes(int byte1,int byte2,int byte3,int byte4)
    {
        int res;
        // Same rule; a byte1 of 0x80 or more gives a negative result.
        res=(byte1<<24)+(byte2<<16)+(byte3<<8)+byte4;
        return res;
    }
    /**
     * 将字节列表中的字节转为UNSIGNED INT列表
     * @return List<Integer> 结果
     */
    public List<Integer> ByteToUnSignedInt(List<Byte> list)
    {
        Integer n;
        List<Integer> listInt=new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Masking maps -128..-1 to 128..255.
            n = list.get(i)&0xFF;
            listInt.add(n);
        }
        return listInt;
    }
    /**
     * 字符串左侧补零
     * @param text
     * @param length
     * @return
     */
    private static String padLeft(String text, int length) {
        byte[] textBytes, fullbyte, tempbyte;
        textBytes = text.getBytes();
        fullbyte = new byte[length];
        // 48 is ASCII '0'. If length is below the text's byte count, the text returns unchanged.
        Arrays.fill(fullbyte, (byte)48);
        if (length>=textBytes.length) {
            tempbyte = fullbyte;
            System.arraycopy(textBytes, 0, tempbyte, length-textBytes.length, textBytes.length);
            text = new String(tempbyte);
        }
        return text;
    }
    /**
     * 把0-15的值变为十六进制字符
     * @param value
     * @return
     */
    private static String HexString(byte value)
    {
        // Values outside 0–15 return null.
        String hex = null;
        switch (value)
        {
            case 0:
                hex="0";
                break;
            case 1:
                hex="1";
                break;
            case 2:
                hex="2";
                break;
            case 3:
                hex="3";
                break;
            case 4:
                hex="4";
                break;
            case 5:
                hex="5";
                break;
            case 6:
                hex="6";
                break;
            case 7:
                hex="7";
                break;
            case 8:
                hex="8";
                break;
            case 9:
                hex="9";
                break;
            case 10:
                hex="A";
                break;
            case 11:
                hex="B";
                break;
            case 12:
                hex="C";
                break;
            case 13:
                hex="D";
                break;
            case 14:
                hex="E";
                break;
            case 15:
                hex="F";
                break;
        }
        return hex;
    }

    /**
     * 判断快速点击----防止用户快速点击按钮
     * 根据需要设置间隔时间
     * @return
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A fast call returns true without updating lastClickTime, so rapid repeats do not extend
        // the window.
        if (timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
