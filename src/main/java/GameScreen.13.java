import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener {
	public static short boxItemCodes[];
	public static byte boxItemLevels[];
	static byte ms;
	static final byte OVER = 0x39;
	static ResourcePack rp;
	static Image[] emap;
	public static byte[] version = new byte[4];
	public static int g_alpha = 96;//透明度
	public static int g_red = 0;
	public static int g_green = 0;
	public static int g_blue = 0;//背景颜色
	public static int g_rgb;
	public ParticleEmitter cityData;
	static boolean composite = false, lightMode = false;
	int size, offset;
	public static boolean scriptActive;
	int count = 0;
	String pendingStage = " ";
	String pendingScript = " ";
	int selectedId = -1;
	int ss;
	PagedGrid sel; //选人界面
	private static int progress; //进度
	public int machOffset;
	private static Vector top;
	public static Vector items;//变量表 
	public static int actState;//游戏状态
	static SkillEffect player;//玩家
	int mapType;
	static Image imgLarge;
	public int si;
	public boolean zs = false;
	public long ct = 0L;

	public static short[] itemId;
	public static byte[] itemLevels,ft;
	static final short[] bsc=new short[]{OVER,OVER,OVER,OVER},//按钮坐标
	bxc=new short[]{44,63,82,101},byc=new short[]{16,16,16,16},
	bsw=new short[]{16,16,16,16};
	String []se;//物品名
	Image[] bbImages;
	SoundPlayer hud;
	int cursor;
	boolean paused = false;
    public final boolean jumpTo(String s1)
	{
		// Lines ending in ':' are labels and do nothing when run.
		if(s1.charAt(s1.length() - 1) == ':')
			return true;
		VariableEntry variable = new VariableEntry();
		switch(s1.charAt(0))
		{ 
		case ';':
			actState = 5;
			// Ends the script. advanceScript then increments progress, which stays at or past the
			// end.
			progress = top.size();
			break;

		case 'M':
			enterStage(getArgument(s1, 1));
			break;

		case 'j':
			addHealth(parseIntArgument(s1, 1));
			break;

		case 'V':
			addFunds(player.health);
			addHealth(player.recovery);
			addMorale(player.attack);
			break;

		case '0':
			initMapScroll(parseIntArgument(s1, 1), parseIntArgument(s1, 2));
			break;

		case '4'://浮动框
			int val = parseIntArgument(s1, 2);
			// A missing or non-positive duration falls back to 1000.
			if(val <= 0)
				val = 1000;
			showMessage(getArgument(s1, 1), val, getBoolArgument(s1, 3));
			break;

		case '1':
			showPanel(parseIntArgument(s1, 1), parseIntArgument(s1, 2), getArgument(s1, 3), getArgument(s1, 4), parseIntArgument(s1, 5));
			break;

		case '6':
			loadTitle(getArgument(s1, 1));
			break;

		case '7'://new
			String s27 = getArgument(s1, 1);
			int v1 = parseIntArgument(s1, 2);
			variable.name = s27;
			variable.value = v1;
			items.addElement(variable);
			break;

		// The variable must already exist through a '7' line. findVariableIndex returns -1
		// otherwise.
		case '8':
			((VariableEntry) items.elementAt(findVariableIndex(getArgument(s1, 1)))).value = parseIntArgument(s1, 2);
			break;

		case '9'://标签跳转
			if(!evaluateCondition(getArgument(s1, 1)))
			{ 
				int i;
				// When the condition is false, moves progress to the next "a" line.
				// advanceScript's increment then resumes just after it. With no "a", the script
				// runs to its end.
				for(i = progress; i < top.size(); )
				{
					if(((String) ((String) top.elementAt(i))).compareTo("a") == 0)
						break;
					i++;
					progress++;
				} 
			}
			break;

		case 'I':
			close2();
			break;

		case 'g':
			// selectedId 0 starts the "/start.s" script. Otherwise the stored stage and script are
			// loaded.
			if(selectedId == 0){
				loadTitle("/start.s");
				selectedId = 1;
			}	
			else
			{
				enterStage(pendingStage);
				loadTitle(pendingScript);
				selectedId = 3;
			}	
			break;

		case 'f':
			scriptActive = false;
			break;

		case 'i':
			addFunds(parseIntArgument(s1, 1));
			break;

		case '<':
			createSprite(parseIntArgument(s1, 1), parseDirection(getArgument(s1, 2).toLowerCase()), parseIntArgument(s1, 3), parseIntArgument(s1, 4), parseIntArgument(s1, 5));
			break;

		case 'H':
			setText(getArgument(s1, 1));
			break;

		case 'E':
			removeSelected();
			break;

		case 'c':
			resetState();
			break;

		case '2':
			showMessage("正在保存数据...",2000,false);
			// Repaints before the save so the saving message is visible while it runs.
			repaintNow();
			saveGame();
			restart();
			break;

		case '3':
			loadMap(getArgument(s1, 1), getArgument(s1, 2));
			break;

		case '>':
			player.setMode(parseDirection(getArgument(s1, 1).toLowerCase()));
			break;

		case 'l':
			addWood(parseIntArgument(s1, 1));
			break;

		case ']':
			levelUp();
			break;

		case 'p'://指定地图
			mapType = parseIntArgument(s1, 1);
			if(mapType == 2)
			{
				composite = true;
				lightMode = false;
				cityData = new ParticleEmitter(20);

			}else
			if(mapType == 1)
			{
				composite = false;
				lightMode = true;
				cityData = new ParticleEmitter(10);
			}else
			if(mapType == 3)
			{
				imgLarge = rp.loadImage("/wutian.png");
				composite = false;
				lightMode = false;
			}
			else
			{
				composite = false;
				lightMode = false;
			}
			break;
		case 'k':
			addCoins(parseIntArgument(s1, 1));
			break;
		case 'N'://开始计时
			si = 0;
			zs = true;
			ct=System.currentTimeMillis();
			break;

		case 'd':
			spawnWave(parseIntArgument(s1, 1), parseIntArgument(s1, 2),parseIntArgument(s1, 3));
			break;
		case 'O':
			addItem((byte)parseIntArgument(s1,1),(byte)parseIntArgument(s1,2),getBoolArgument(s1,3));
			break;
		case 'C': //取消/激活
			spriteById((int)parseIntArgument(s1,1)).active=getBoolArgument(s1,2);
			break;
		case 'G':
			openCityMenu();
			break;
		case '@': //delete spr.
			removeSprite((int)parseIntArgument(s1,1));
			break;
		}
		return true;
	}
	public static byte[] getFileData(String url)//读取文件
	{
		byte data[] = new byte[1];
		InputStream inputstream = (GameMidlet.gameEngine).getClass().getResourceAsStream(url);
		try
		{
			data = new byte[inputstream.available()];
			inputstream.read(data);
			inputstream.close();
			inputstream = null;
			return data;
		}
		catch(Exception exception)
		{
			// On any failure, including a missing resource, returns the 1-byte array or whatever
			// was allocated before the error.
			return data;
		}
	}
	public int parseDirection(String e)
	{
		// 'l'→2, 'r'→4, 'u'→3. Any other first letter gives 1.
		char e2 = e.charAt(0);
		if(e2 == 'l')
			return 2;
		if(e2 == 'r')
			return 4;
		if(e2 == 'u')
			return 3;
		return 1;
	}
	public int mirrorDirection(int dir)
	{
		int mirror = 1;
		// Gives the opposite direction: 1↔3, 2↔4. Values outside 1–4 give 1.
		switch(dir)
		{
		case 1:
			mirror = 3;
			break;
		case 2:
			mirror = 4;
			break;
		case 3:
			mirror = 1;
			break;
		case 4:
			mirror = 2;
			break;
		}
		return mirror;
	}
	public final boolean evaluateCondition(String e)
	{
		String s1 = "";
		int type = 0;
		String operators[] = {
				"<", "=", ">", "!"
		};
		int id = 0;
		int index = 0;
		// Operators are tried in list order, not by position in the string. With "a=b<3", '<' is
		// found first. '!' means "not equal".
		for(int i = 0; i < operators.length; i++)
		{
			index = e.indexOf(operators[i]);
			if(index >= 0)
			{
				id = i;
				break;
			}
		}
		// A condition with no operator is false.
		if(index < 0)
			return false;
		// An unknown variable reads as 0, and a non-numeric right side also parses as 0.
		int num0 = getVariableValue(e.substring(0, index));
		int num1 = parseIntSafe(e.substring(index + 1, e.length()));
		switch(id)
		{
		case 1:
			return num0 == num1;

		case 2:
			return num0 > num1;

		case 3:
			return num0 != num1;

		case 0:
			return num0 < num1;
		}
		return true;
	}
	public final int findVariableIndex(String e)
	{
		for(int i = 0; i < items.size(); i++)
			if(((VariableEntry) items.elementAt(i)).name.toLowerCase().compareTo(e.toLowerCase()) == 0)
				return i;

		return -1;
	}
	public final int getVariableValue(String e)
	{
		if(items != null)
		{
			for(int i = 0; i < items.size();i++)
			{
				VariableEntry variable = (VariableEntry)items.elementAt(i);
				if(variable != null)
					if(variable.name.toLowerCase().compareTo(e.toLowerCase()) == 0)
						return variable.value;
			}

		}
		return 0;
	}
	public final String getArgument(String s, int i)
	{
		try
		{
			// Drops the command character and appends a comma so the last field is terminated like
			// the others. For example, "4hi,500,true" with i=2 gives "500".
			String s1 = new String(s.substring(1, s.length()).trim());
			s1 = new StringBuffer().append(s1).append(",").toString();
			return splitField(s1, i, ",");
		}
		catch(Exception e)
		{
			return null;
		}
	}
	public final boolean getBoolArgument(String e, int i)
	{
		try
		{
			if(getArgument(e, i).toLowerCase().compareTo("true") != 0)
				return false;
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}
	public final int parseIntArgument(String e, int i)
	{
		try
		{
			return parseIntSafe(getArgument(e, i));
		}
		catch(Exception exception)
		{
			return 0;
		}
	}
	public final void advanceScript()
	{
		// Runs only in state 3. After the last line it switches to 5 and clears the script.
		if(actState != 3)
			return;
		if(progress < top.size())
		{
			jumpTo((String) top.elementAt(progress));
			progress++;
		} else
		{
			actState = 5;
			top.removeAllElements();
			machOffset = 0;
			progress = 0;
		}
	}
	public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean trans)
	{
		if(!trans) {
			g.setColor(0x583000);
			g.fillRect(x + 3, y + 3, width-6, height-6);
		}

		if (trans) {
			// Translucent panels are at least 8×16.
			if (width < 8) {
				width = 8;
			}
			if (height < 16) {
				height = 16;
			}
			// ARGB with g_alpha in the top byte. The default of 96 makes the fill partly
			// transparent.
			g_rgb=g_alpha*0x1000000+g_red*0x10000+g_green*0x100+g_blue;
			fillColorRect(g,g_rgb,x+3,y+3,width-6,height-6);
		}

		//画上下两条边
		g.setClip(x-3,y, width-4, height);
		// emap is used as a 3×3 frame: 0/2/6/8 are corners, 1/7 top and bottom, 3/5 left and
		// right.
		for (int i = 0; i < width/emap[1].getWidth()+1; i++) {
			drawImage2( g, emap[1],  x + emap[1].getWidth()*i+4,  y );
			drawImage2( g, emap[7],  x + emap[1].getWidth()*i+4,  y + height - emap[7].getHeight() );
		}
		//画左右两条边
		g.setClip(x,y+3, width, height-6);
		for (int i = 0; i < height/emap[3].getHeight()+1; i++) {
			drawImage2( g, emap[3],  x,  y + emap[3].getHeight()*i);
			drawImage2( g, emap[5],  x + width-emap[5].getWidth(),  y + emap[5].getHeight()*i);
		}

		//画4个角
		g.setClip(0,0,screenWidth,screenHeight);
		drawImage2( g, emap[0],  x,  y );
		drawImage2( g, emap[2],  x + width - emap[2].getWidth(),  y );
		drawImage2( g, emap[6],  x,  y + height - emap[6].getHeight() );
		drawImage2( g, emap[8],  x + width - emap[8].getWidth(),  y + height - emap[8].getHeight() );
	}

	public static void fillColorRect(Graphics g,int rgb,int x,int y,int w,int h)
	{
		// Allocates w*h ints on every call. The last drawRGB argument makes the alpha byte take
		// effect.
		int[]coloret=new int[w*h];
		for(int i=0;i<w*h;i++){
			coloret[i]=(int)rgb;      
		}
		g.drawRGB(coloret,0,w,x,y,w,h,true);
	}
	public static String splitField(String s, int i, String s1)
	{
		int j = findSeparatorOffset(s, i, s1);
		if(j == -1)
		{
			return null;
		} else
		{
			int k = findSeparatorEnd(s, i, s1);
			return new String(s.substring(j, k));
		}
	}

	public static int findSeparatorOffset(String s, int i, String s1)
	{
		// Field numbers are 1-based. A missing field gives -1, so splitField returns null.
		if(i == 1)
			return 0;
		int j = 0;
		int k = 1;
		do
		{
			int l = s.indexOf(s1, j);
			k++;
			if(l == -1)
				return -1;
			j = l + s1.length();
		} while(k != i);
		return j;
	}

	public static int findSeparatorEnd(String s, int i, String s1)
	{
		int j = 0;
		int k = 0;
		do
		{
			int l = s.indexOf(s1, k);
			j++;
			if(l == -1)
			{
				// With fewer separators than requested, the field runs to the end of the string.
				return s.length();
			} else
			{
				if(j == i)
					return l;
				k = l + s1.length();
			}
		} while(true);
	}

	public static int parseIntSafe(String e)
	{
		try
		{
			return Integer.valueOf(e).intValue();
		}
		catch(Exception exception)
		{
			return 0;
		}
	}
	protected void hideNotify()
	{
		// Music is paused and resumed only for ms values 104, 47 or 48, and only when version[0]
		// is 1.
		if(ms == 104 || ms == 47 || ms == 48)
		{
			if(version[0]==1)hud.stopPlayback();
		}	
		repaintNow();
	}
	protected void showNotify()
	{
		if(ms == 104 || ms == 47 || ms == 48)
		{
			if(version[0]==1)hud.playAsync(true);
		}
		repaintNow();
	}

	public short[] decodeShorts(byte buf[]){
		return mapper2(buf);
	}
	public short[][] toShortMatrix4(short[]s){
		// s[1] is the row count, and the 4 values of each row start at index 2. s[0] is not read.
		short [][]s5=new short[s[1]][4];
		for(int i=0;i<s5.length;i++)
			for(int j=0;j<4;j++)
				s5[i][j]=s[i*4+j+2];
		return s5;
	}	
	public short[][] toJaggedShorts(short[]s){
		short [][]s5=new short[s[1]][];
		// Layout: s[1] is the row count, s[2..] are the row lengths, then one spare slot, and each
		// row is followed by one separator slot. For example, with s[1]=2 and lengths 3,2, row 0
		// is s[5..7], s[8] is skipped, and row 1 is s[9..10].
		int i2=0,i1=2+s[1]+1;
		for(int i=0;i<s5.length;i++){
			short s3[] = new short[s[2+i]];
			i1+=i2;
			i2=0;
			for(int i3=0;i3<s3.length;i3++)	{
				s3[i3] = s[i1+i3];
				i2++;
			}
			// Counts the separator slot after each row so the next row starts past it.
			i2++;
			s5[i]=s3;

		}
		return s5;		
	}

	public short[][][] toShortCube(short[]ec){

		// Same header as toJaggedShorts, but each entry is an RGB triple, so a row of length n
		// takes 3n slots plus one separator.
		short[] LenArr=new short[ec[1]];

		for (int i = 0; i < LenArr.length; i++) {
			LenArr[i]=ec[(2+i)];            
		}

		for (int i = 0; i < LenArr.length; i++) {
			// Overwrites LenArr[0] with the longest row length. It is used only to size the array,
			// and every row is replaced by one of its exact length below.
			if(LenArr[0]<LenArr[i])	{
				LenArr[0]=LenArr[i]; 					
			}
		}

		short[][][] rgbDta = new short[ec[1]][LenArr[0]][3];

		int i2=0,i1=2+ec[1]+1;
		for(int i=0;i<rgbDta.length;i++)  {
			short rgb[][] = new short[ec[2+i]][3];
			i1+=i2;
			i2=0;
			for(int i3=0;i3<rgb.length;i3++) {	
				rgb[i3][0]=ec[i1+i3*3];
				i2++;
				rgb[i3][1]=ec[i1+i3*3+1];
				i2++;
				rgb[i3][2]=ec[i1+i3*3+2];
				i2++;
			}
			i2++;
			rgbDta[i]=rgb;

		}
		return rgbDta;
	}

	public static short[] mapper2(byte c[])
	{
		short s[] = new short[c.length / 4];
		int i = s.length;
		for(int j = 0; j < i; j++)
		{
			// Each short comes from 4 ASCII bytes: a sign digit ('1' means negative), then three
			// decimal digits. For example, "1042" gives -42 and "0123" gives 123. Leftover bytes
			// past a multiple of 4 are ignored.
			s[j] = (short)((c[j * 4 + 1] - 48) * 100 + (c[j * 4 + 2] - 48) * 10 + c[j * 4 + 3] - 48);
			if(c[j * 4] - 48 == 1)
				s[j] *= -1;
		}

		return s;
	}	
	public static short[][] toRectRows(short x6[]){
		//函数功能----二维数组
		short ec[][]=new short[x6[1]][4];

		for(short i=0;i<x6[1];i++)
		{				
			for(int i9=0;i9<4;i9++)
				ec[i][i9]=x6[i*4+2+i9];
		}
		return ec;
	}
	public static short[][] emptyShortGrid(){
		return new short[1][1];
	}
	//物品管理
	public int addItem(byte id,byte son,boolean remind){
		int slot=-1;
		// A -1 id marks a free slot. The first free slot is used, and -1 is returned when the box
		// is full.
		for(int i=0;i<itemId.length;i++)
			if(itemId[i]==-1){
				slot=i;
				break;
			}
		if(slot>=0){
			itemId[slot]=id;
			itemLevels[slot]=son;
			ft[slot]=(byte)getStat(this.itemId[slot],1,0);
			if(remind)showMessageNoDelay("得到:"+se[id],1000,false);
		}else
			showMessage("物品箱已满", 1000,false);
		return slot;
	}
	public int findItemSlot(int id,int son){
		// Scans the first 36 slots and matches either id.
		for(int i=0;i<36;i++)
			if(itemId[i]==id||itemId[i]==son)
				return i;
		return -1;
	}

	private PagedGrid createSkillPanel(){
		PagedGrid s=new PagedGrid(toIconImages(boxItemCodes),45,40,4,4);
		s.bufferA=boxItemLevels;
		s.cellWidth=17;
		s.cellHeight=17;
		s.gap=1;
		s.showFrame=false;
		s.autoLayout=false;
		s.activate();
		s.wrap=true;
		s.reset();
		return s;
	}
	private PagedGrid createBagPanel(int i){
		PagedGrid s;
		if(i==0){
			s=new PagedGrid(toIconImages(itemId),84,45,4,3);
		}
		else
			s=new PagedGrid(toIconImages(itemId),45,40,4,4);
		s.bufferA=itemLevels;
		s.bufferB=ft;
		s.cellWidth=17;
		s.cellHeight=17;
		s.gap=1;
		s.showFrame=false;
		s.autoLayout=false;
		s.activate();
		s.wrap=true;
		s.reset();
		return s;
	}
	public static byte g_col=4;
	public static short[] imgs;
	public static byte[] buttonstate;
	private PagedGrid createButtonPanel(){
		PagedGrid s=new PagedGrid(toIconImages(imgs),0,40,g_col,1);
		s.bufferA=buttonstate;//状态
		s.setCellBounds(bsc,bxc,byc,bsw);
		s.gap=1;
		s.showFrame=false;
		s.autoLayout=false;
		s.setVisible(true);
		s.wrap=true;
		s.blink=true;
		s.reset();
		return s;
	}
	//替换图标
	private Image[] toIconImages(short[] itemId){
		int l=itemId.length;
		Image []itemImages=new Image[l];
		for(int i=0;i<l;i++)
		{
			if(itemId[i]==0)itemImages[i]=bbImages[0];
			if(itemId[i]==1)itemImages[i]=bbImages[1];
			if(itemId[i]==2)itemImages[i]=bbImages[2];
			if(itemId[i]==3)itemImages[i]=bbImages[3];
			if(itemId[i]==4)itemImages[i]=bbImages[4];
			// Ids 5–124 share icons in bands of ten. For example, id 37 falls in 35–44 and uses
			// bbImages[8]. Other ids leave the entry null.
			if(itemId[i]>4&&itemId[i]<=14)itemImages[i]=bbImages[5];
			if(itemId[i]>14&&itemId[i]<=24)itemImages[i]=bbImages[6];
			if(itemId[i]>24&&itemId[i]<=34)itemImages[i]=bbImages[7];
			if(itemId[i]>34&&itemId[i]<=44)itemImages[i]=bbImages[8];
			if(itemId[i]>44&&itemId[i]<=54)itemImages[i]=bbImages[9];
			if(itemId[i]>54&&itemId[i]<=64)itemImages[i]=bbImages[10];
			if(itemId[i]>64&&itemId[i]<=74)itemImages[i]=bbImages[11];
			if(itemId[i]>74&&itemId[i]<=84)itemImages[i]=bbImages[12];
			if(itemId[i]>84&&itemId[i]<=94)itemImages[i]=bbImages[13];
			if(itemId[i]>94&&itemId[i]<=104)itemImages[i]=bbImages[14];
			if(itemId[i]>104&&itemId[i]<=114)itemImages[i]=bbImages[15];
			if(itemId[i]>114&&itemId[i]<=124)itemImages[i]=bbImages[16];
		}
		return itemImages;
	}
	private void showSlotMenu(){
		String[] labels = new String[1];
		labels[0] = "\u65B0\u5EFA\u89D2\u8272";
		try {
			RecordStore recordStore = RecordStore.openRecordStore("ZG3RLS", true);
			if (recordStore.getNumRecords() > 0) {
				labels = new String[recordStore.getNumRecords() + 1];
				labels[0] = "\u65B0\u5EFA\u89D2\u8272";
				for (int index = 0; index < recordStore.getNumRecords(); index++) {
					// Record ids start at 1, and labels[0] is kept for the fixed first entry.
					byte data[] = recordStore.getRecord(index + 1);
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					DataInputStream dataIn = new DataInputStream(in);
					labels[index + 1] = dataIn.readUTF();
					dataIn.close();
					in.close();
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) { }
		ss = labels.length;
		int last = labels.length - 1;
		// Reverses the saved names, leaving entry 0 in place, so the last record is listed first.
		// For example, with last=3, slots 1 and 3 are swapped and slot 2 stays.
		for (int i = 1; i <= last/2; i++) {
			String tmp="";
			tmp = labels[i];
			labels[i] = labels[last - i + 1];
			labels[last - i + 1] = tmp;
		}
		int itemwidth=labels.length;
		// Shows at most 5 columns.
		if(itemwidth>5)itemwidth=5;
		sel = new PagedGrid("选择角色", labels,0,0,itemwidth,1, screenWidth - 40);
		sel.align=1;
		sel.centerY();
		sel.activate();
	}
}
