/*
 * Describes one column of a list view: the field it reads, its caption, width, alignment, value
 * format, decimal places, padding, visibility, and whether it fills to the end of the row. The
 * Align_* and Format_* constants give the codes for fieldAlign and fieldFormat. Each constructor
 * with arguments works out fieldGravity from fieldAlign, so the alignment code and the Android
 * gravity stay in step.
 */
package ixrivik.elsif;

import android.view.Gravity;

public class ListViewColumn
{
	/**
	 * Alignment codes for fieldAlign, which the constructors translate into fieldGravity.
	 */
	public static final int Align_Left=0,
							Align_Right=1,
							Align_Center=2;

	/**
	 * Format codes for fieldFormat; this class only stores them and does not act on them.
	 */
	public static final int Format_String=0,
			Format_Date=1,
			Format_Double=2,
			Format_Lista=3,
			Format_Integer=4,
			Format_Long=5;
	
	
	public String fieldName="", fieldCaption="", fieldLista="";
	public int fieldWidth=0, fieldAlign=Align_Left, fieldFormat=Format_String, fieldGravity=-1;
	/**
	 * Number of decimal places, defaulting to 4 when the no-argument constructor is used.
	 */
	public int fieldNumDec=4;
	public boolean hiddenColumn=false;
	public int paddingLeft=0, paddingRight=0;
	public boolean fillToEnd=false;
	public float fieldWeigth=0F;
	public EButton columnBut;
	
	/**
	 * Leaves fieldGravity at -1 and does not derive it from fieldAlign, so a caller that sets
	 * fieldAlign here must also set fieldGravity itself.
	 */
	public ListViewColumn()
	{
		
	}
    public ListViewColumn(String fieldName, String fieldCaption, int fieldWidth, int fieldAlign, int fieldFormat, String fieldLista, int fieldNumDec)
    {
        this.fieldName=fieldName;
        this.fieldCaption=fieldCaption;
        this.fieldWidth=fieldWidth;
        this.fieldAlign=fieldAlign;
        this.fieldLista=fieldLista;
        this.fieldFormat=fieldFormat;
        this.fieldNumDec=fieldNumDec;
        // Left and right alignment map to the matching horizontal gravity combined with vertical
        // centering, and Align_Center maps to Gravity.CENTER. Any other code gets vertical
        // centering only.
        this.fieldGravity=(fieldAlign==Align_Left)?Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Right)?Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Center)?Gravity.CENTER|Gravity.CENTER_VERTICAL:Gravity.CENTER_VERTICAL;
    }

    /**
     * An int as the eighth argument selects this padding overload, while a boolean selects the
     * hiddenColumn overload. paddingRight is set to 0 explicitly.
     */
    public ListViewColumn(String fieldName, String fieldCaption, int fieldWidth, int fieldAlign, int fieldFormat, String fieldLista, int fieldNumDec, int paddingLeft)
    {
        this.fieldName=fieldName;
        this.fieldCaption=fieldCaption;
        this.fieldWidth=fieldWidth;
        this.fieldAlign=fieldAlign;
        this.fieldLista=fieldLista;
        this.fieldFormat=fieldFormat;
        this.fieldNumDec=fieldNumDec;
        this.fieldGravity=(fieldAlign==Align_Left)?Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Right)?Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Center)?Gravity.CENTER|Gravity.CENTER_VERTICAL:Gravity.CENTER_VERTICAL;
        this.paddingLeft=paddingLeft;
        this.paddingRight=0;
    }
    
    public ListViewColumn(String fieldName, String fieldCaption, int fieldWidth, int fieldAlign, int fieldFormat, String fieldLista, int fieldNumDec, int paddingLeft, int paddingRight)
    {
        this.fieldName=fieldName;
        this.fieldCaption=fieldCaption;
        this.fieldWidth=fieldWidth;
        this.fieldAlign=fieldAlign;
        this.fieldLista=fieldLista;
        this.fieldFormat=fieldFormat;
        this.fieldNumDec=fieldNumDec;
        this.fieldGravity=(fieldAlign==Align_Left)?Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Right)?Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Center)?Gravity.CENTER|Gravity.CENTER_VERTICAL:Gravity.CENTER_VERTICAL;
        this.paddingLeft=paddingLeft;
        this.paddingRight=paddingRight;
    }
    
    public ListViewColumn(String fieldName, String fieldCaption, int fieldWidth, int fieldAlign, int fieldFormat, String fieldLista, int fieldNumDec, boolean hiddenColumn)
    {
        this.fieldName=fieldName;
        this.fieldCaption=fieldCaption;
        this.fieldWidth=fieldWidth;
        this.fieldAlign=fieldAlign;
        this.fieldLista=fieldLista;
        this.fieldFormat=fieldFormat;
        this.fieldNumDec=fieldNumDec;
        this.fieldGravity=(fieldAlign==Align_Left)?Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Right)?Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Center)?Gravity.CENTER|Gravity.CENTER_VERTICAL:Gravity.CENTER_VERTICAL;
      	this.hiddenColumn=hiddenColumn;    	        
    }   
   
    /**
     * The only constructor that sets fillToEnd; the others leave it false.
     */
    public ListViewColumn(String fieldName, String fieldCaption, int fieldWidth, int fieldAlign, int fieldFormat, String fieldLista, int fieldNumDec, boolean hiddenColumn, boolean fillToEnd)
    {
        this.fieldName=fieldName;
        this.fieldCaption=fieldCaption;
        this.fieldWidth=fieldWidth;
        this.fieldAlign=fieldAlign;
        this.fieldLista=fieldLista;
        this.fieldFormat=fieldFormat;
        this.fieldNumDec=fieldNumDec;
        this.fillToEnd=fillToEnd;
        this.fieldGravity=(fieldAlign==Align_Left)?Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Right)?Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign==Align_Center)?Gravity.CENTER|Gravity.CENTER_VERTICAL:Gravity.CENTER_VERTICAL;
      	this.hiddenColumn=hiddenColumn;    	        
    }
}
