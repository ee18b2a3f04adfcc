/**
 * All members are mutable statics that other classes read directly. BufferUtil and PixelBufferPool
 * check them on every call, so a change takes effect on the next call.
 */
class Settings {
	public static int screenWidth = 480;
	public static int screenHeight = 360;
	public static boolean flagAmber = false;
	public static int valueAspen;
	public static int valueBadger;
	public static boolean flagBasalt = true;
	public static boolean flagBeacon = false;
	public static boolean flagBirch = false;
	public static boolean flagBison = true;
	public static boolean flagBramble = true;
	public static boolean flagBrook = false;
	public static boolean flagCedar = false;
	public static boolean flagCobalt = true;
	public static boolean flagComet = true;
	public static boolean flagCoral = false;
	public static boolean flagCougar = false;
	public static boolean flagCrane = true;
	/**
	 * scaleAndBlitBuffer works only when this flag and the next are both true. Otherwise it logs a
	 * line and draws nothing.
	 */
	public static boolean useSoftwareDoubleBuffer = false;
	public static boolean useSoftwareDoubleBufferScaling = false;
	public static boolean flagCypress = false;
	public static int valueDahlia = 16;
	public static boolean flagDelta = false;
	public static int valueDune = 1;
	public static boolean flagEagle = true;
	public static boolean flagEmber = false;
	public static boolean flagFalcon = false;
	public static boolean flagFern = true;
	public static boolean flagFjord = false;
	public static int valueFlint = 3000;
	public static boolean flagGarnet = true;
	public static boolean flagGecko = true;
	public static boolean flagGlacier = false;
	public static boolean flagGranite = false;
	public static boolean flagHarbor = true;
	public static int valueHazel = 16;
	public static boolean flagHeron = false;
	public static int valueHickory = 1;
	public static int valueIbis = -1;
	public static boolean flagIndigo = false;
	public static int valueIris = 1000;
	public static int valueJade = 1000;
	public static boolean flagJasper = true;
	public static int keyCodeSoftLeft = -6;
	public static int keyCodeSoftRight = -7;
	public static int keyCodeClear = -8;
	/**
	 * These four values equal the MIDP Canvas game action constants UP, DOWN, LEFT and RIGHT.
	 */
	public static int actionUp = 1;
	public static int actionDown = 6;
	public static int actionLeft = 2;
	public static int actionRight = 5;
	public static int valueJuniper = -999;
	public static boolean flagKestrel = false;
	public static boolean flagKiwi = false;
	public static boolean flagLagoon = false;
	public static boolean flagLarch = false;
	public static boolean flagLark = false;
	public static boolean flagLotus = false;
	public static boolean flagLynx = false;
	public static boolean flagMagnet = false;
	public static int valueMaple;
	public static int valueMarble;
	public static boolean flagMeadow = false;
	public static int valueMesa = 2;
	public static boolean flagMoss = false;
	public static int valueNectar = 8;
	public static int valueNimbus = 8;
	public static boolean flagOak = true;
	public static boolean flagObsidian = false;
	public static boolean flagOcelot = false;
	public static int valueOnyx = 50;
	public static boolean flagOpal = false;
	public static boolean flagOrchid = true;
	public static int valueOsprey = 32;
	public static int valueOtter = 11;
	public static boolean flagPebble = false;
	public static boolean flagPelican = true;
	public static int valuePine = 1;
	public static boolean flagPlum = true;
	public static boolean flagPoplar = false;
	public static boolean flagPrairie = false;
	public static boolean flagQuartz = false;
	public static boolean flagQuail = false;
	public static boolean flagRaven = false;
	public static boolean flagReef = false;
	public static boolean flagRidge = false;
	public static boolean flagRobin = true;
	public static boolean flagRuby = true;
	public static boolean flagSaffron = true;
	public static boolean flagSage = false;
	public static int valueSalmon;
	public static boolean flagSapphire = false;
	public static boolean flagSequoia = false;
	public static boolean flagShale = false;
	public static boolean flagSparrow = false;
	public static boolean flagSpruce = false;
	public static boolean flagSummit = false;
	public static boolean flagSwan = false;
	public static int valueTamarack = 7;
	public static boolean flagThistle = false;
	public static int valueThunder = 256;
	public static boolean flagTiger = false;
	public static boolean flagTopaz = false;
	public static boolean flagTulip = false;
	public static boolean flagTundra = true;
	public static boolean flagUmber = false;
	public static boolean flagValley = false;
	public static boolean flagVelvet = false;
	public static boolean flagViolet = false;
	public static boolean flagWalnut = true;
	public static int valueWillow = -1;
	public static boolean flagWren = true;
	public static boolean flagYarrow = false;
	public static int valueZephyr = 5;
	public static boolean flagZinc = true;
	public static boolean flagAcorn = false;
	public static boolean flagAlder = false;
	public static boolean flagAnchor = false;
	public static boolean flagApricot = true;
	public static int valueArbor = 50;
	public static boolean flagAurora = true;
	public static boolean flagAzure = false;
	public static boolean flagBamboo = false;
	public static boolean flagBarley = false;
	public static boolean flagBay = false;
	public static boolean flagBeech = false;
	public static boolean flagBeryl = false;
	public static boolean flagBlossom = false;
	public static boolean flagBoulder = false;
	public static boolean flagBreeze = false;
	public static int valueBronze = 16;
	public static boolean flagBuffalo = true;
	public static int valueCactus = 12;
	public static int valueCanyon = 3;
	/**
	 * Length of rgbBuffer and byteBuffer when PixelBufferPool first allocates them, and of
	 * intScratch when tempIntSize is not positive. For example, 64000 ints hold one 320x200 frame.
	 */
	public static int pixelBufferSize = 64000;
	/**
	 * Any value of 0 or below, including this -1, makes intScratch take pixelBufferSize instead.
	 */
	public static int tempIntSize = -1;
	/**
	 * Used only with useAltBuffer. frameTemp replaces rgbBuffer when this exceeds pixelBufferSize,
	 * and replaces intScratch only when it also exceeds tempIntSize.
	 */
	public static int transformSize = 256;
	public static int valueCardinal = 256;
	public static boolean flagCascade = false;
	/**
	 * When false, writeInt and writeBytes write nothing and updateAdler32 returns 0. updateCrc32
	 * still runs if useCrc is set.
	 */
	public static boolean usePngBuffer = false;
	public static boolean flagChestnut = false;
	public static boolean flagCinder = true;
	public static boolean flagCitrus = false;
	public static boolean flagClover = true;
	public static boolean flagCloud = false;
	public static boolean flagCopper = false;
	public static boolean flagCotton = true;
	public static boolean flagCreek = true;
	public static boolean flagCrystal = true;
	public static boolean flagDaisy = false;
	public static boolean flagDawn = false;
	public static boolean flagDolphin = false;
	public static boolean flagDove = false;
	public static boolean flagElm = false;
	public static boolean flagEmerald = false;
	public static boolean flagFalls = false;
	public static boolean flagFinch = false;
	public static boolean flagFir = false;
	public static int valueForest = 1;
	public static boolean flagFox = false;
	public static boolean flagFrost = false;
	public static boolean flagGale = false;
	public static boolean flagGinger = false;
	public static boolean flagGlade = false;
	/**
	 * Lets updateCrc32 compute a real value even when usePngBuffer is false.
	 */
	public static boolean useCrc = true;
	public static boolean flagGold = false;
	public static boolean flagGrove = false;
	public static boolean flagGull = true;
	public static boolean flagHarvest = true;
	public static boolean flagHawk = false;
	public static boolean flagHeath = true;
	public static boolean flagHolly = true;
	public static boolean flagHorizon = true;
	public static boolean flagIvory = true;
	public static boolean flagIvy = false;
	public static boolean flagJay = false;
	public static boolean flagKelp = true;
	public static int valueLake = 16;
	public static boolean flagLaurel = false;
	public static boolean flagLava = false;
	public static boolean flagLemon = false;
	public static boolean flagLilac = false;
	/**
	 * When false, initTables and initSlot do nothing and the Engine slot arrays keep their
	 * previous values.
	 */
	public static boolean useSlots = true;
	public static boolean flagLily = false;
	/**
	 * When false, isBufferReady always returns false.
	 */
	public static boolean useFrameLimit = false;
	public static boolean flagLinden = true;
	public static boolean flagLupine = false;
	public static boolean flagMagpie = false;
	public static boolean flagMango = false;
	public static boolean flagMarsh = false;
	public static boolean flagMica = false;
	public static boolean flagMint = false;
	public static boolean flagMist = false;
	public static boolean flagMoose = true;
	public static boolean flagMyrtle = true;
	public static boolean flagNutmeg = true;
	public static boolean flagOlive = true;
	public static boolean flagOrbit = true;
	public static boolean flagOwl = false;
	public static boolean flagPalm = false;
	public static boolean flagPanther = false;
	public static boolean flagPeach = false;
	public static boolean flagPearl = false;
	public static boolean flagPepper = false;
	public static boolean flagPetal = false;
	public static boolean flagPewter = true;
	public static boolean flagPigeon = false;
	public static boolean flagPollen = false;
	public static boolean flagPond = true;
	public static boolean flagPuma = false;
	public static boolean flagRain = false;
	public static boolean flagReed = false;
	public static boolean flagRiver = false;
	public static boolean flagRose = false;
	public static boolean flagRowan = false;
	public static boolean flagRust = true;
	public static boolean flagSand = false;
	public static boolean flagSeal = true;
	public static boolean flagShore = false;
	public static boolean flagSilver = true;
	public static boolean flagSky = false;
	public static boolean flagSlate = true;
	public static boolean flagSnow = false;
	public static boolean flagSorrel = false;
	public static boolean flagSpark = false;
	public static boolean flagSpring = false;
	public static boolean flagStar = false;
	public static boolean flagStone = false;
	public static boolean flagStorm = false;
	public static boolean flagStream = true;
	public static boolean flagSun = false;
	public static boolean flagSwift = true;
	public static boolean flagSycamore = false;
	public static boolean flagThyme = true;
	public static boolean flagTide = false;
	public static boolean flagTimber = false;
	/**
	 * When false, scaleWidth and scaleHeight return their input unchanged. This is separate from
	 * the two software double buffer scaling flags.
	 */
	public static boolean useScaling = false;
	public static int valueTrout = 16;
	public static boolean flagVine = true;
	public static boolean flagWalrus = false;
	public static boolean flagWave = false;
	public static boolean flagWhale = false;
	public static boolean flagWheat = false;
	public static boolean flagWind = false;
	public static boolean flagWolf = false;
	public static boolean flagYew = false;
	public static boolean flagZebra = false;
	public static boolean flagApple = false;
	public static boolean flagBasil = false;
	public static boolean flagBear = false;
	public static boolean flagBerry = false;
	public static boolean flagBluebell = false;
	public static boolean flagBobcat = true;
	public static boolean flagBrass = false;
	public static boolean flagCanary = true;
	public static boolean flagCarbon = true;
	public static boolean flagCherry = false;
	public static boolean flagCliff = false;
	public static boolean flagCobble = false;
	public static boolean flagCondor = false;
	public static boolean flagCork = false;
	public static boolean flagCricket = false;
	public static boolean flagCrow = true;
	public static boolean flagCurrent = false;
	public static boolean flagDew = false;
	public static boolean flagDrift = false;
	public static boolean flagElk = false;
	public static int valueField = 100;
	public static boolean flagFig = true;
	public static boolean flagFlame = false;
	public static boolean flagFlax = false;
	public static boolean flagGravel = false;
	public static boolean flagHare = false;
	public static boolean flagHemlock = false;
	public static boolean flagHill = false;
	public static boolean flagHornet = false;
	public static boolean flagIron = false;
	/**
	 * When false, PixelBufferPool never returns frameTemp.
	 */
	public static boolean useAltBuffer = false;
	public static boolean flagIsland = false;
	public static boolean flagKite = false;
	public static boolean flagKoala = false;
	public static boolean flagLantern = true;
	public static boolean flagLeaf = true;
	public static boolean flagLichen = false;
	public static boolean flagLime = false;
	public static boolean flagLoon = false;
	public static boolean flagMallow = false;
	public static boolean flagMarten = false;
	public static boolean flagMole = false;
	public static boolean flagMoon = false;
	public static int valueNettle = 30000;
	public static boolean flagNewt = false;
	public static boolean flagOriole = false;
	public static boolean flagPansy = false;
	public static boolean flagParrot = false;
	public static boolean flagPeak = false;
	public static boolean flagPike = false;
	public static boolean flagPlover = false;
	public static int valueQuince = 2;
	public static boolean flagRapids = false;
	public static String enableOnlineKey = "EnableOnline";
	public static int valueRook = 400;
	public static boolean flagRye = false;
	public static boolean flagSable = false;
	public static boolean flagShell = true;
	public static boolean flagShrike = false;
	public static boolean flagSloth = false;
	public static boolean flagSmoke = false;
	public static boolean flagSpur = false;
	public static boolean flagSteppe = false;
	public static boolean flagStork = false;
	public static boolean flagSumac = false;
	public static boolean flagTeal = false;
	public static boolean flagTern = false;
	public static boolean flagToad = false;
	public static boolean flagTusk = false;
	public static boolean flagVale = false;
	public static boolean flagVole = true;
	public static boolean flagWasp = false;
	public static boolean flagWeasel = true;
	public static boolean flagYak = true;
	public static boolean flagZenith = false;
	public static boolean flagAster = false;
	public static boolean flagBayou = false;
	public static boolean flagBrine = false;
	public static boolean flagBriar = false;
	public static boolean flagBurrow = false;
	public static int valueCairn = 200;
	public static boolean flagCaldera = false;
	public static boolean flagCavern = false;
	public static int valueCirrus = 500;
	public static int valueCove = 5;
	public static int valueCrag = 65280;
	public static int valueDingo;
	public static boolean flagEgret = false;
	public static boolean flagEstuary = false;
	public static boolean flagFennel = false;
	public static boolean flagFerret = false;
	public static int valueGeyser = 4;
	public static int valueGorge = 2;
	public static boolean flagGrouse = false;
	public static boolean flagGully = false;
	public static boolean flagHollow = false;
	public static int valueJackal = 1;
	public static boolean flagKnoll = false;
	public static boolean flagLemur = true;
	public static boolean flagMallard = false;
	public static boolean flagMantis = false;
	public static boolean flagMoor = true;
	public static boolean flagOasis = true;
	public static boolean flagPampas = true;
	public static boolean flagPetrel = true;
	public static boolean flagPuffin = true;
	public static int valueQuarry = 30000;
	public static boolean flagRavine = false;
	public static boolean flagSedge = true;
	public static boolean flagSkylark = false;
	public static boolean flagTapir = false;
	public static boolean flagThicket = false;
	public static boolean flagTortoise = false;
	public static boolean flagWapiti = false;
	public static boolean flagYucca = true;
	public static boolean flagBittern = false;
	/**
	 * Each entry is followed by a semicolon, the last one included.
	 */
	public static String idList = "933;5111;5113;5161;5115;5023;5025;";
	public static String textCumulus = "RF13";
	public static String textGrotto = "1600";
	public static String textHeather = "0";
	public static String textInlet = "0";
	public static String textKingfisher = "0";
	public static String textMeadowlark = "7145";
	public static String textNarwhal = "7147";
	public static String textPlateau = "7149";
	public static String textQuokka = "7151";
	public static String textSavanna = "7766";
	public static String textTorrent = "7768";
	public static String textUpland = "7770";
	public static String textWoodland = "7772";
	public static boolean flagAlbatross = true;
	public static boolean flagCaribou = false;
	public static boolean flagDunlin = false;
}
