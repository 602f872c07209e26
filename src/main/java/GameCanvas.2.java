import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    final static private int        FONT_COUNT                  = 1;

    private   static int[]          eventPulses     = new int[5];
    private   static int[]          eventFlags       = new int[5];
    private   static final int[]    eventTable;

    private   static int    eventMask;
    private   static int    eventCursor;
    private   static int    eventTimer;
    private   static int    eventLimit;

    private   static byte[]     resourceBytes;
    private   static Image[]    imageCache;
    private   static short[]    imageFrameData;
    private   static short[]    imageFrameOffsets;

    private int             subState;
    private static int      globalTicks;
    private StringBuffer    textBuffer;

    private static MIDlet       midlet;
    private static GameCanvas   instance;

    private boolean         m_IsSoundsEnabled   = true;
    private boolean         m_IsVibraEnabled    = true;
    private int             pendingCount        = 0;
    private boolean         isActive            = true;

    // directions: 0 up, 1 right, 2 down, 3 left, 4 fire
    private int     _keyToMeta( int keyCode )
    {
        if ( isActive )
        {
        switch ( keyCode )
        {
            case '2'                    : return( 0 );
            case '4'                    : return( 3 );
            case '5'                    : return( 4 );
            case '6'                    : return( 1 );
            case '8'                    : return( 2 );
        }
        }
        
        switch ( keyCode )
        {
            case -22                    : return( 8 );
            case -21                    : return( 7 );
            case -11                    : return( 10 );
            case -10                    : return( -1 );
            case -8                     : return( 9 );

            case '#'                    : return( 6 );
            case '*'                    : return( 5 );

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return( keyCode - '0' + 11 );
        }
        
        try
        {
            switch ( getGameAction( keyCode ) )
            {
                case Canvas.UP          : return( 0 );
                case Canvas.LEFT        : return( 3 );
                case Canvas.RIGHT       : return( 1 );
                case Canvas.DOWN        : return( 2 );
                case Canvas.FIRE        : return( 4 );
            }
        }
        
        catch ( IllegalArgumentException e ){}

        new StringBuffer().append( "Unknown key: " ).append( keyCode ).toString();

        return ( -1 );
    }
    


    
    private String[][]      m_stringsList;
    private String[]        m_stringsLang;
    private short[]         m_stringsRefCount;
    private short[]         m_stringsFontIndices;
    private int             m_stringsLangInitInd;
    private boolean         m_languageSelected;
    
    private void    _loadStrings( DataInputStream dataInput )
    {
        try
        {
            String kForceLocale = midlet.getAppProperty( "Force-Locale" );
            if ( null == kForceLocale )
                kForceLocale = "menu";
            
            String systemLocale = System.getProperty( "microedition.locale" );
            try                                                 // property may be missing or too short
            {
                systemLocale = systemLocale.toLowerCase().trim().substring( 0, 2 );
            }
            
            catch ( Exception e )
            {
                systemLocale = "";
            }

            String kStartLanguageID = "", languageIDFallback = systemLocale;
            
            if ( kForceLocale.startsWith( "auto-" ) )
            {
                kStartLanguageID = systemLocale;
                try
                {
                    languageIDFallback = kForceLocale.substring( 5, 7 );
                }
                
                catch ( Exception e )
                {
                    languageIDFallback = "";
                }
            }
            
            else if ( !kForceLocale.equals( "menu" ) )
            {
                try
                {
                    kStartLanguageID = kForceLocale.substring( 0, 2 );
                }
                
                catch ( Exception e )
                {
                    kStartLanguageID = "";
                }
            }

            int languageIndex, langIndexFallback = -1;
            
            m_stringsList = new String[ dataInput.readShort() ][];
            m_stringsRefCount = new short[ m_stringsList.length ];
            m_stringsFontIndices = new short[ m_stringsList.length ];
            
            for ( int i = 0; i < m_stringsList.length; i ++ )
            {
                dataInput.readInt();

                m_stringsList[i] = new String[ dataInput.readShort() ];

                for ( int j = 0; j < m_stringsList[i].length; j ++ )
                {
                    byte[] bytesArray = new byte[ dataInput.readShort() ];
                    dataInput.readFully( bytesArray );
                    m_stringsList[i][j] = new String( bytesArray, 0, bytesArray.length, "ISO-8859-1" );
                }

                m_stringsRefCount[i] = dataInput.readShort();
                m_stringsFontIndices[i] = dataInput.readShort();
            }

            if ( kStartLanguageID.length() > 0 )
            {
                langIndexFallback = -1;

                for ( languageIndex = 0; languageIndex < m_stringsList.length; languageIndex ++ )
                {
                    if ( m_stringsList[languageIndex][0].equals( kStartLanguageID ) )
                        break;
                    
                    else if ( m_stringsList[languageIndex][0].equals( languageIDFallback ) )
                        langIndexFallback = languageIndex;
                }
                
                if ( languageIndex >= m_stringsList.length )
                    languageIndex = langIndexFallback;

                if ( languageIndex >= 0 )
                {
                    m_languageSelected = true;
                    m_stringsLangInitInd = languageIndex;
                }
            }

            if ( !m_languageSelected )
            {
                _setState( 2, false );

                // wait until a language has been picked
                while ( !m_languageSelected )
                {
                    _keyQueueProcess();
                    _flushGraphics();
                    
                    try
                    {
                        Thread.sleep( 100L );
                    }
                    
                    catch ( Exception e ){}
                }
            }
            
            new StringBuffer().append( "SaveSettings: m_stringsLangIndex = " ).append( m_stringsLangInitInd ).toString();

            new StringBuffer().append( "SaveSettings: m_IsVibraEnabled   = " ).append( m_IsVibraEnabled ).toString();

            try
            {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                DataOutputStream settings = new DataOutputStream( buff );
                settings.writeByte( (byte) m_stringsLangInitInd );
                settings.writeBoolean( m_IsVibraEnabled );
                _saveRecord( "simscastaway_s", buff );
            }
            
            catch ( Exception e )
            {
            }

            m_stringsLang = m_stringsList[m_stringsLangInitInd];
            m_stringsList = null;

            String version = midlet.getAppProperty( "MIDlet-Version" );
            if ( null == version )
                version = "1.0";

            m_stringsLang[ 37 ] = formatOne( m_stringsLang[ 37 ], version );
        }

        catch ( Throwable thrown )
        {
            throw rethrowUnchecked( thrown );
        }
    }
    

    private short[][]       m_fontWidths            = new short[ FONT_COUNT ][];
    private short[][]       m_fontOffsets           = new short[ FONT_COUNT ][]; // x position of each glyph in the font strip

    private int[]           m_fontHeights           = new int[ FONT_COUNT ];
    private int[]           m_fontCharSpace         = new int[ FONT_COUNT ];
    

    private Image[]         m_fontGfxList           = new Image[ FONT_COUNT ];
    
    
    private void    _loadFonts( DataInputStream dataInput )
    {
        try
        {
            for ( int fontIndex = 0; fontIndex < FONT_COUNT; fontIndex ++ )
            {
                short charCount = dataInput.readShort();
                
                short[] charWidths         = m_fontWidths[fontIndex] = new short[charCount];
                short[] charOffsetsIn      = m_fontOffsets[fontIndex] = new short[charCount];
                short   charOffset = 0;
                
                for ( int charIndex = 0; charIndex < charCount; charIndex++ )
                {
                    charOffsetsIn[charIndex] = dataInput.readShort(); // x position in the glyph strip
                    dataInput.readShort();
                    charWidths[charIndex] = dataInput.readShort();
                    dataInput.readShort();
                    charOffset = dataInput.readShort(); // spacing, taken off the width
                    dataInput.readShort();
                    dataInput.readByte();
                    charWidths[charIndex] -= charOffset;
                }
                
                m_fontCharSpace[fontIndex] = charOffset;
                
                dataInput.readShort();
                m_fontGfxList[fontIndex] = Image.createImage( "/Font" + fontIndex + ".png" );
                m_fontHeights[fontIndex] = m_fontGfxList[fontIndex].getHeight();
            }
        }
        
        catch ( Throwable thrown )
        {
            throw rethrowUnchecked( thrown );
        }
    }
    

    
    private int     _stringGetWidth( int fontIndex, String stringLocalized )
    {
        int totalLength = 0;
        
        char[] stringLocalizedChars;
        int    stringLocalizedCount;
        int    stringLocalizedIndex;
        int    charCode;
        short[] charWidths = m_fontWidths[fontIndex];

        stringLocalizedChars = stringLocalized.toCharArray();
        stringLocalizedCount = stringLocalizedChars.length;
        
        for ( stringLocalizedIndex = 0; stringLocalizedIndex < stringLocalizedCount; stringLocalizedIndex++ )
        {
            charCode = stringLocalizedChars[stringLocalizedIndex] & 0xFF;
            totalLength += charWidths[charCode];
        }

        totalLength += m_fontCharSpace[fontIndex];
        
        return ( totalLength );
    }
    

    
    private Vector  _stringWrap( String stringLocalized, int fontIndex, int lineLengthMax )
    {
        short[]     charWidths = m_fontWidths[fontIndex];
        Vector      stackStrings = new Vector();

        int         color = 0;
        int         posEndOfLineLast = 0;
        int         posEndOfWordLast = 0;
        int         charCode;
        int         charIndex;
        boolean     processLine;
        int         strLen = stringLocalized.length();
        
        charIndex = 0;
        while ( charIndex <= strLen )
        {
            charCode = '\n';
            processLine = false;
            if ( charIndex < strLen )
            {
                charCode = stringLocalized.charAt( charIndex );
            }

            if ( charCode == ' ' )
            {
                posEndOfWordLast = charIndex;
            }

            if ( charCode == '\n' )
            {
                processLine = true;
            }

            else
            {
                color += charWidths[charCode & 0xff];
                if ( color > lineLengthMax )
                {
                    processLine = true;
                }
            }

            if ( processLine )
            {
                if ( posEndOfWordLast == posEndOfLineLast || charCode == '\n' )
                {
                    posEndOfWordLast = charIndex;
                }

                if ( posEndOfWordLast != posEndOfLineLast )
                {
                    charIndex = posEndOfWordLast;
                }

                if ( charCode == '\n' || charCode == ' ' )
                {
                    charIndex++;
                }

                stackStrings.addElement( stringLocalized.substring( posEndOfLineLast, posEndOfWordLast ).trim() );

                posEndOfWordLast = posEndOfLineLast = charIndex;
                color = 0;
                continue;
            }

            charIndex++;
        }

        return ( stackStrings );
    }
    

    
    private void    _drawGfxChar( Graphics graphics, int fontIndex, char[] stringRawChars, int stringOffset, int stringLength, int stringCutX, int stringCutY, int stringCutW, int stringCutH, int beginX, int beginY )
    {
        int endY = Math.min( m_fontHeights[fontIndex], stringCutY + stringCutH );
        int startY = Math.max( 0, stringCutY );
        
        int height = endY - startY;
        if ( height <= 0 )
        {
            return;
        }
        
        Image fontGfxData = m_fontGfxList[fontIndex];
        short[] charWidths = m_fontWidths[fontIndex];
        short[] charOffsets = m_fontOffsets[fontIndex];
        int offsetPrevNext = m_fontCharSpace[fontIndex];

        int stringRawPos = 0;       // x of the current char within the string
        
        for ( int stringRawIndex = 0; stringRawIndex < stringLength; stringRawIndex++ )
        {
            int charCode = stringRawChars[stringRawIndex] & 0xFF;

            short charOffset = charOffsets[charCode];
            short charWidth  = charWidths[charCode];
            
            int realCharX     = stringRawPos;

            int realX = Math.max( realCharX, stringCutX );
            int realEndX = Math.min( realCharX + charWidth, stringCutX + stringCutW );
            int realW = realEndX - realX;
            
            if ( realW > 0 )
            {
                int actualX = charOffset + ( realX - realCharX );
                    
                graphics.setClip( beginX, beginY, realW + offsetPrevNext, height );
                graphics.drawImage( fontGfxData, beginX - actualX, beginY - startY, Graphics.TOP | Graphics.LEFT );
                    
                beginX += realW;
            }
            
            stringRawPos += charWidths[charCode];
        }
    }
    

    
    private void    _drawString( Graphics graphics, String stringLocalized, int fontIndex, int stringX, int stringY, int anchor )
    {
        int stringLength = _stringGetWidth( fontIndex, stringLocalized );
        int stringHeight = m_fontHeights[fontIndex];

        if ( ( anchor & Graphics.HCENTER ) != 0 )
        {
            stringX -= stringLength / 2;
        }
        
        if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            stringX -= stringLength;
        }
        
        if ( ( anchor & Graphics.VCENTER ) != 0 )
        {
            stringY -= stringHeight / 2;
        }
        
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            stringY -= stringHeight;
        }
        
        int stringCutX = graphics.getClipX();
        int stringCutY = graphics.getClipY();
        int stringCutW = graphics.getClipWidth();
        int stringCutH = graphics.getClipHeight();
        
        int stringRealX = Math.max( stringCutX, stringX );
        int stringRealY = Math.max( stringCutY, stringY );

        int stringRealX1 = Math.min( stringCutX + stringCutW, stringX + stringLength );
        int stringRealY1 = Math.min( stringCutY + stringCutH, stringY + stringHeight );
        
        int stringRealW = stringRealX1 - stringRealX;
        int stringRealH = stringRealY1 - stringRealY;
        
        char[] stringRawChars = stringLocalized.toCharArray();
        int stringRawLen = stringLocalized.length();
        int stringRawBegin = 0;
        
        _drawGfxChar( graphics, fontIndex, stringRawChars, stringRawBegin, stringRawLen, stringRealX - stringX, stringRealY - stringY, stringRealW, stringRealH, stringRealX, stringRealY );
        graphics.setClip( stringCutX, stringCutY, stringCutW, stringCutH );
    }
    

    
    // lines are always drawn with font 0
    private void    _drawText( Graphics graphics, Vector stackStrings, int fontIndex, int stringX, int stringY, int anchor, int type )
    {
        int fontHeight = m_fontHeights[0];
        int stringTotalHeight = fontHeight * stackStrings.size();
        
        if ( ( anchor & Graphics.VCENTER ) != 0 )
            stringY -= stringTotalHeight / 2;
        
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            stringY -= stringTotalHeight;
        
        if ( ( anchor & Graphics.VCENTER ) != 0 )
            stringY += fontHeight / 2;
        
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            stringY += fontHeight;

        for ( int stringStackIndex = 0; stringStackIndex < stackStrings.size(); stringStackIndex++ )
            _drawString( graphics, (String) stackStrings.elementAt( stringStackIndex ), 0, stringX, stringY + stringStackIndex * fontHeight, anchor );
    }
    
    // replaces the first occurrence of %1 .. %count with the given arguments
    private static String   _formatString2( String str, Object[] args, int count )
    {
        String answer   = new String( str );
        int    pos, index;
        String par;
        String before;
        String after;
            
        if ( null == args )
            return answer;
        
        for ( index = count - 1; index >= 0; index-- )
        {
            par    = "%" + ( index + 1 );
            
            pos    = answer.indexOf( par );
            if ( pos >= 0 )
            {
                after  = answer.substring( pos + par.length() );
                before = answer.substring( 0, pos );
                par    = null == args[index] ? "null" : args[index].toString();
                answer = before + par + after;
            }
        }
        
        return answer;
    }

    private Object[] formatArgs = new Object[4];

    private String  formatOne( String str, Object par1 )
    {
        formatArgs[0] = par1;
        return _formatString2( str, formatArgs, 1 );
    }

    private String  formatTwo( String str, Object par1, Object par2 )
    {
        formatArgs[0] = par1;   formatArgs[1] = par2;
        return _formatString2( str, formatArgs, 2 );
    }


    private String[]    musicList;
    private String[]    musicNames;
    private Player[]    musicPlayers;
    private int[]       musicPriorities;
    private boolean[]   musicDynamic;
    
    private void    _soundLoad( DataInputStream dataInput )
    {
        try
        {
            short musicCount = dataInput.readShort();

            musicList = new String[musicCount];
            musicNames = new String[musicCount];
            musicPlayers = new Player[musicCount];
            musicPriorities = new int[musicCount];
            musicDynamic = new boolean[musicCount];
            
            for ( int musicIndex = 0; musicIndex < musicPlayers.length; musicIndex++ )
            {
                musicList[musicIndex] = dataInput.readUTF();
                musicNames[musicIndex] = dataInput.readUTF();
                musicPriorities[musicIndex] = dataInput.readInt();
                musicDynamic[musicIndex] = dataInput.readBoolean();
                if ( !musicDynamic[musicIndex] )
                {
                    _soundPlayerLoad( musicIndex );
                }
            }
        }
        
        catch ( Exception e ){}

        _soundPlayerInterruptAll( true );
    }
    


    private boolean _soundPlayerLoad( int playerID )
    {
        if ( null != musicPlayers[playerID] )
            return true;
        
        if ( musicList[playerID].length() == 0 || musicNames[playerID].length() == 0 )
            return false;
        
        try
        {
            Player newPlayer;
            
            newPlayer = Manager.createPlayer( getClass().getResourceAsStream( "/" + musicList[playerID] ), musicNames[playerID] );
            
            newPlayer.addPlayerListener( instance );
            newPlayer.realize();
            
            musicPlayers[playerID] = newPlayer;
            
            return newPlayer.getState() >= Player.REALIZED;
        }
        
        catch ( Exception e )
        {
        }
        
        return false;
    }
    


    private void    _soundPlayerUnload( int playerID )
    {
        if ( null == musicPlayers[playerID] )
            return;
        
        try
        {
            musicPlayers[playerID].close();
        }
        
        catch ( Exception e ){}
        
        musicPlayers[playerID] = null;
    }
    


    private void    _soundPlayerInterruptAll( boolean includeDynamic )
    {
        try
        {
            for ( int playerID = 0; playerID < musicPlayers.length; playerID++ )
            {
                Player player = musicPlayers[playerID];
                
                if ( null != player && !includeDynamic )
                {
                    player.stop();
                    if ( player.getState() == Player.PREFETCHED )
                        player.deallocate();
                }
            }
        }
        
        catch ( Exception e ){}
    }
    


    private void    _soundPlayerPlay( int playerID )
    {
        if ( !m_IsSoundsEnabled )
            return;
        
        if ( playerID < 0 || playerID >= musicPlayers.length )
            return;
        
        // a playing sound of equal or higher priority is not interrupted
        if ( -1 != _soundFindPlaying() && musicPriorities[playerID] <= musicPriorities[_soundFindPlaying()] )
            return;
        
        try
        {
            int concurrentSoundsCount = 0;
            
            for ( int i = 0; i < musicPlayers.length; i++ )
                if ( null != musicPlayers[i] )
                    if ( ++ concurrentSoundsCount >= 4 && i != playerID )
                        _soundPlayerUnload( i );

            if ( !_soundPlayerLoad( playerID ) )
                return;
            
            Player player = musicPlayers[playerID];
            
            for ( int i = 0; i < musicPlayers.length; i++ )
            {
                Player anotherPlayer = musicPlayers[i];
                
                if ( null != anotherPlayer && anotherPlayer != player )
                {
                    if ( anotherPlayer.getState() == Player.STARTED )
                        anotherPlayer.stop();
                    
                    if ( anotherPlayer.getState() == Player.PREFETCHED )
                        anotherPlayer.deallocate();
                }
            }
            
            if ( musicPlayers[playerID] != null )
            {
                _soundPlayerUnload( playerID );
                _soundPlayerLoad( playerID );
                player = musicPlayers[playerID];
            }
            
            player.setLoopCount( 1 );
            player.prefetch();
            player.start();
        }
        
        catch ( Throwable e )
        {
        }
    }

    private void    _soundPlayerStopAll()
    {
        try
        {
            for ( int i = 0; i < musicPlayers.length; i++ )
            {
                Player player = musicPlayers[i];
                
                if ( null != player )
                {
                    if ( player.getState() == Player.STARTED )
                        player.stop();

                    if ( player.getState() == Player.PREFETCHED )
                        player.deallocate();
                }
            }
        }

        catch ( MediaException e )
        {
        }
    }

    private int     _soundFindPlaying()
    {
        for ( int soundIndex = musicPlayers.length - 1; soundIndex >= 0; soundIndex-- )
        {
            Player player = musicPlayers[soundIndex];
            
            if ( null != player )
            {
                if ( player.getState() == Player.STARTED )
                    return soundIndex;
            }
        }

        return -1;
    }

    private boolean _soundPlayerIsPlaying( int playerID )
    {
        Player player = musicPlayers[playerID];
        
        if ( null == player )
            return false;
        
        else if ( player.getState() == Player.STARTED )
            return( true );

        else
            return false;
    }

    public final void playerUpdate( Player player, String eventName, Object eventData )
    {
        if ( eventName == "endOfMedia" )
        {
            try
            {
                player.stop();
            }
            
            catch ( MediaException e )
            {
            }
        }
        
        if ( eventName == "endOfMedia" || eventName == "stopped" )
        {
            for ( int i = 0; i < musicDynamic.length; i ++ )
                if ( musicDynamic[i] && musicPlayers[i] == player )
                {
                    _soundPlayerUnload( i );
                    
                    break;
                }
        }
    }
    


    private int     tickCount;
    private int     scrollOffset;
    private int     cameraY;
    private int     cursorX;
    
    private int     levelPoints;
    private int     ammo2;
    private int     phase;
    
    private int[][]     eventData;
    private int[][]     entryCounters;
    
    private void    _clockAddTicks( int tickCountIncrement )
    {
        if ( tickCountIncrement > 0 )
            tickCount ++;

        int hours = tickCount / 600;     // 600 ticks per hour

        cursorX = tickCount / 10 % 60;

        int hoursPrev = cameraY;
        cameraY = hours % 24;
        scrollOffset = hours / 24;
        
        // running average of the counters, updated on every new hour
        if ( 0 != tickCountIncrement && hoursPrev != cameraY )
        {
            int samples = hours - 17;

            ammo2 = ( ammo2 * ( samples - 1 ) + msrCanonicalWgtAverage() ) / samples;
        }
    }
    

    private void    _clockAddSeconds( int seconds )
    {
        tickCount += seconds;
        
        _clockAddTicks( 0 );
    }
    

    private void    _loadWeights( DataInputStream dataInput ) throws IOException
    {
        eventData = new int[dataInput.readShort()][5];
        entryCounters = new int[eventData.length][2];

        for ( int i = 0; i < eventData.length; i++ )
        {
            eventData[i][0] = dataInput.readInt();      // string index of the name
            eventData[i][1] = dataInput.readShort();
            eventData[i][2] = dataInput.readByte();
            eventData[i][3] = dataInput.readByte();
            eventData[i][4] = dataInput.readInt() * 600; // hours in the file, ticks in game
        }
    }
    
    private byte     msrCanonicalWgtAverage()
    {
        int average = 0;
        
        for ( int i = 0; i < entryCounters.length; i++ )
            average += entryCounters[i][0];
        
        average /= entryCounters.length;
        
        return ( byte ) average;
    }
    

    private int     entryCounterGetWeightId( int entryCounterID )
    {
        return eventData[entryCounterID][0];
    }
    

    private int     entryCounterSetModifier( int entryCounterID, int modifier )
    {
    int entryCounterValueMiddle;
        
        entryCounterValueMiddle = entryCounters[entryCounterID][0];
        entryCounters[entryCounterID][0] = ( byte ) Math.max( 0, Math.min( entryCounters[entryCounterID][0] + modifier, 100 ) );

        // actual change after clamping to 0..100
        modifier = entryCounters[entryCounterID][0] - entryCounterValueMiddle;
        
        if ( modifier > 0 )
        {
            entryCounters[entryCounterID][1] = 0;
        }
        
        if ( Math.abs( modifier ) >= 20 )
            _messageAddChange( m_stringsLang[entryCounterGetWeightId( entryCounterID )] + ( modifier > 0 ? " +" : " " ) + modifier );
        
        return modifier;
    }
    

    
    private int[][]   actionDefs;
    private int[]     actionLevels;
    private int[][]   actionEffects;
    

    private void    loadEffects( DataInputStream dataInput ) throws IOException
    {
        actionDefs = new int[dataInput.readShort()][3];
        actionLevels   = new int[actionDefs.length];
        actionEffects = new int[actionDefs.length][];
        
        for ( int actionEffectsIndex = 0; actionEffectsIndex < actionDefs.length; actionEffectsIndex++ )
        {
            actionDefs[actionEffectsIndex][0] = dataInput.readInt();
            actionDefs[actionEffectsIndex][1] = dataInput.readInt();
            actionDefs[actionEffectsIndex][2] = dataInput.readShort();
            actionEffects[actionEffectsIndex] = new int[2 * dataInput.readShort()];
            
            // pairs of (int, byte)
            for ( int i = 0; i < actionEffects[actionEffectsIndex].length; )
            {
                actionEffects[actionEffectsIndex][i++] = dataInput.readInt();
                actionEffects[actionEffectsIndex][i++] = dataInput.readByte();
            }
        }
    }
    


    
    private boolean actionSetModifier( int actionLevelID, int level )
    {
    int actionLevelTemp;

        if ( 0 == level )
            return( false );
        
        actionLevelTemp = actionLevels[actionLevelID];
        
        actionLevels[actionLevelID] += level;

            actionLevels[actionLevelID] = Math.max( actionLevels[actionLevelID], 0 );
            actionLevels[actionLevelID] = Math.min( actionLevels[actionLevelID], 30 );

        if ( actionDefs[actionLevelID][0] == 0x8D )
            return ( true );
        

        int actionLevelDown = Math.max( 0, actionLevels[actionLevelID] - actionLevelTemp );
        
        if ( actionLevelDown > 0 )
        {
            levelPoints        += actionLevelDown;
            
            _showMessageOnce( 89 );
            
            if ( 17 == actionLevelID )
                _messageAddLocalizedMerged( m_stringsLang[93] );
        }
        
        else if ( level > 0 )
        {
            _messageAddLocalizedMerged( formatOne( m_stringsLang[106], m_stringsLang[actionDefs[actionLevelID][0]] ) );
            
            return( false );
        }

        _messageAddChange( m_stringsLang[actionDefs[actionLevelID][0]] + " " + ( level > 0 ? "+" : "" ) + level );

        _eventTryRaise( actionLevelID );
        
        return( true );
    }
    

    private boolean actionIsAllowed( int actionDefID )
    {
        if ( actionLevels[actionDefID] <= 0 ) return ( false );

        if ( 0 < actionEffects[actionDefID].length ) return ( true );
        
        return ( false );
    }
    

    private void    _eventTryRaise( int actionLevelIDAlteredgroup )
    {
        switch ( phase )
        {
            case 0:
                switch ( actionLevelIDAlteredgroup )
                {
                    case 1:
                    case 2:
                        _showMessageOnce( 104 );

                    break;
                }

            break;

            case 4:
                switch ( actionLevelIDAlteredgroup )
                {
                    case 21:
                        _setMsoftPlaygroundEnabled( false );
                        actionSetModifier( 13, 1 );
                    break;
                }

            break;

        }
    }



}
