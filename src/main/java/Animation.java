/*
 * Loads one sprite animation from a binary resource and draws its frames from a single embedded
 * image. The constructor opens name + ".lsj", and readData parses the file in order: a table of
 * source rectangles, frames built from four-byte parts with bounds and origin bytes, per-action
 * lists of (frame, value) slot pairs with a flag byte and extra values, and finally the image
 * bytes. getSlot, getSlotValue and getSlotCount return -1, and getFrameBounds returns zeros, for
 * out-of-range indices. draw builds a frame by drawing each part's rectangle through ImageDraw
 * with the sprite's flip flags combined with the part's own.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public  final  class  Animation
{
    private  short[]  rects;      // source rects 
    private  byte[]  frameBounds;  // frame bounds index
    private  byte[]  frameOrigins;  // frame origin index
    private  byte[][]  frames;      // character frames
    private  byte[][]  frameSlots;  // per action: frame index, value pairs
    /**
     * Slot count per action, stored as a byte cast of the unsigned count read from the file.
     */
    private  byte[]  slotCounts;
    /**
     * One byte per action, read right after that action's slot pairs.
     */
    private  byte[]  flags;
    /**
     * Four shorts are reserved per action, starting at index action*4; each holds the high byte of
     * a big-endian short, sign-extended.
     */
    private  short[]  extras;
    /**
     * Source image that every rect in rects cuts parts from; it stays null if loading fails.
     */
    private  Image  image;

    
    private  Animation()
    {
    }
    
    
    //-----------------------------------------------------------------------
    //
    // Loads the animation from the resource name + ".lsj".
    //---------------------------------------------------------------------
    public  Animation( String  name )
    {
        DataInputStream  dis = null;
        InputStream  is = null;
        
        // Any exception while opening or parsing is printed and swallowed, so a failed load leaves
        // the fields filled so far and the rest null.
        try
        {
            is = "".getClass().getResourceAsStream( name  +  ".lsj" );
            dis = new DataInputStream( is );            
            readData( dis );
        }
        catch( Exception err )
        {
            err.printStackTrace();
            System.out.println( "####### create animation "  +  name  +  " error! #######" );
        }
        System.gc();    
    }

    //-----------------------------------------------------------------------
    //
    // Reads rects, frames, action sequences and the image.
    //---------------------------------------------------------------------
    private  void  readData( DataInputStream  dis ) throws Exception
    {
        int  rCount;
        int  fCount;
        int  imgLen;
        int  seqLen;
        
        dis.readUnsignedShort();  // unused
        
        rCount = dis.readUnsignedShort();  // rects
        // Each rect takes four shorts at index i*4, read by draw as x, y, width and height;
        // masking with 0xff keeps each value in 0 to 255.
        rects = new short[ rCount << 2 ];
        for( int  i = 0;  i < rCount;  i++ )  
        {
            rects[ ( i << 2 )     ] = ( short ) ( dis.readByte() & 0xff );
            rects[ ( i << 2 ) + 1 ] = ( short ) ( dis.readByte() & 0xff );
            rects[ ( i << 2 ) + 2 ] = ( short ) ( dis.readByte() & 0xff );
            rects[ ( i << 2 ) + 3 ] = ( short ) ( dis.readByte() & 0xff );
        }

        fCount = dis.readUnsignedShort();  // frames
        // Bounds and origins are flat arrays with four signed bytes per frame at index i*4.
        frameBounds = new byte[ fCount << 2 ];
        frameOrigins = new byte[ fCount << 2 ];
        frames = new byte[ fCount ][];
        for( int  i = 0;  i < fCount;  i++ )  
        {
            dis.readUnsignedByte();  // unused
            int  indexCount = dis.readUnsignedByte();  // index count
            // A frame with indexCount parts holds indexCount*4 bytes; a count of zero gives an
            // empty frame that draw passes over.
            frames[ i ] = new byte[ indexCount << 2 ];
            dis.readFully( frames[ i ], 0, ( indexCount << 2 ) );
            dis.readFully( frameBounds, ( i << 2 ), 4 );
            dis.readFully( frameOrigins, ( i << 2 ), 4 );
        }

        int  sCount = dis.readUnsignedShort();
        slotCounts = new byte[ sCount ];
        frameSlots = new byte[ sCount ][];
        flags = new byte[ sCount ];
        extras = new short[ sCount << 2 ];
        for( int  i = 0;  i < sCount;  i ++ )  // action seqs, slots
        {
            // The extras formula below treats seqLen as covering the slot count byte, the slot
            // pairs, the flag byte and two bytes per extra.
            seqLen = dis.readUnsignedByte();  // length in bytes
            int  slotCount = dis.readUnsignedByte();  // slot count
            slotCounts[ i ] = ( byte ) slotCount;
            frameSlots[ i ] = new byte[ slotCount * 2 ];
            dis.readFully( frameSlots[ i ], 0, ( slotCount * 2 ) );
            flags[ i ] = ( byte ) dis.readUnsignedByte();
            // Example: seqLen 10 with two slots gives (10-1-4-1)/2 = 2 extras; seqLen 6 with two
            // slots gives 0.
            for( int  j = 0,  num = ( seqLen - 1 - ( slotCount * 2 ) - 1 ) / 2;  j < num;  j ++ )
            {
                // Shifting right by 8 keeps the short's high byte as a signed value; for bytes
                // 0xFE 0x34 the stored value is -2.
                extras[ ( i << 2 ) + j ] = ( short ) ( dis.readShort() >> 8 ); 
            }
        }
        
        // The image bytes come last, and the stream is closed only after every section has been
        // read.
        imgLen = dis.readUnsignedShort();  // image
        byte[]  buf = new byte[ imgLen ];
        dis.readFully( buf );
        dis.close();
        image = Image.createImage( buf, 0, imgLen );
    }

    /**
     * Returns the frame index of the slot, from the even byte of its pair, as 0 to 255, or -1 when
     * either index is out of range.
     */
    public final int getSlot( int  act, int  index )
    {
        if( ( act >= 0 ) && ( act < slotCounts.length ) )
        {
            if( ( index >= 0 ) && ( index < slotCounts[ act ] ) )
                return frameSlots[ act ][ index << 1 ] & 0xff;
            else
                return ( -1 );
        }
        else
        {
            return ( -1 );
        }
    }

    /**
     * Same checks as getSlot, but returns the odd byte of the pair, which is the value paired with
     * that frame.
     */
    public final int getSlotValue( int  act, int  index )
    {
        if( ( act >= 0 ) && ( act < slotCounts.length ) )
        {
            if( ( index >= 0 ) && ( index < slotCounts[ act ] ) )
                return frameSlots[ act ][ ( index << 1 ) + 1 ] & 0xff;
            else
                return ( -1 );
        }
        else
        {
            return ( -1 );
        }
    }

    /**
     * Counts slots from the pair array length rather than slotCounts, so the result is the
     * unsigned count read from the file.
     */
    public final int getSlotCount( int  act )
    {
        if( ( act >= 0 ) && ( act < slotCounts.length ) )
            return frameSlots[ act ].length >> 1;
        else
            return ( -1 );
    }

    /**
     * act must be a valid action index, as it is used without a range check. Returns true from the
     * last slot onward: with three slots, index 2 and above count as last; with no slots, every
     * index from -1 up does.
     */
    public final boolean isLastSlot( int  act, int  index )
    {
        if( ( index ) >= ( ( frameSlots[ act ].length >> 1 ) - 1 ) )
            return ( true );
        else
            return ( false );
    }

    /**
     * Returns a new four-int copy of the frame's bounds bytes, sign-extended; an out-of-range
     * frameIdx or unloaded data lands in the catch and yields zeros.
     */
    public final int[] getFrameBounds( int  frameIdx )
    {
        try
        {
            int[]  r = new int[ 4 ];
            for( int  i = 0;  i < 4;  i ++ )
                r[ i ] = frameBounds[ ( frameIdx << 2 ) + i ];
            return ( r );
        }
        catch( Exception e )
        {
            return ( new int[] { 0, 0, 0, 0 } );
        }
    }    
    
    // Each frame part is 4 bytes: rect index, flip bits, x offset, y offset.
    public final void draw( Graphics  g, int  xx, int  yy, boolean  mirror, boolean  flipY, int  frameIndex)
    {
        byte[]  f = frames[ frameIndex ];
        int  rectIndex;
        
        for( int  i = 0;  i < f.length;  i += 4 )
        {
            // The part's rect index is multiplied by four to reach its x, y, w and h in rects.
            rectIndex = ( ( f[ i ] & 0xFF ) << 2 );
            int  flip = f[ i + 1 ] & 0xff;
            short  x = rects[ rectIndex     ];
            short  y = rects[ rectIndex + 1 ];
            short  w = rects[ rectIndex + 2 ];
            short  h = rects[ rectIndex + 3 ];
            // Each part's own flip bits are XORed with the sprite-level flags, so a part stored
            // mirrored is drawn unmirrored when the whole sprite is mirrored.
            boolean  partMirror = (mirror ^ (((flip & 0x01) != 0)));
            boolean  partFlipY = (flipY ^ (((flip & 0x02) != 0)));
            // A flipped part's top-left moves back by its size so it covers the reflected span.
            // Example: xx 100, offset 10, width 20, mirror on and no part bit gives nx = 100-10-20
            // = 70, spanning 70 to 90, the reflection of 110 to 130 around 100.
            int  flipPivotX = (partMirror ? w : 0);
            int  flipPivotY = (partFlipY ? h : 0);
            // Offsets are negated only by the sprite-level flags, since they place the part
            // relative to the anchor; the part bits change only pixel orientation and the pivot.
            int  nx = (mirror ? xx - f[ i + 2 ] : xx + f[ i + 2 ]) - flipPivotX;
            int  ny = (flipY ? yy - f[ i + 3 ] : yy + f[ i + 3 ]) - flipPivotY;
            // Passes the source region and the computed top-left to ImageDraw with the transform
            // chosen from the two combined flags.
            int  transform = ImageDraw.getTransform( partMirror, partFlipY );
            ImageDraw.drawImage( image, x, y, w, h, transform, nx, ny, Graphics.LEFT | Graphics.TOP);
        }
    }

    
}

// end of Animation
