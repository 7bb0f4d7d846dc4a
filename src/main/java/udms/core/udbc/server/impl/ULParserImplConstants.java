/*
 * Defines the integer token kinds of a statement grammar, plus tokenImage, which gives a display
 * form for each kind at the index equal to its value. Values run from 0 to 114, but 1 to 4 have no
 * named constant and are whitespace tokens. Because interface fields are implicitly public, static
 * and final, any class that implements or references this interface sees them as shared constants.
 * Adding or renumbering a kind means editing both the constant and the matching tokenImage entry,
 * or the lookup by index shifts.
 */
package udms.core.udbc.server.impl;

public interface ULParserImplConstants {

	 /**
	  * 0 marks end of input; tokenImage[0] is "<EOF>".
	  */
	 int EOF = 0;
	  /**
	   * Keyword kinds run from 5 through 75. Some images are upper case and some lower case, and a
	   * few, such as "identified by" and "PRIMARY KEY", contain a space.
	   */
	  int K_ALL = 5;
	  int K_ADD = 6;
	  int K_USE = 7;
	  int K_CREATE = 8;
	  int K_EXPORT = 9;
	  int K_NAMESPACE = 10;
	  int K_FEATURE = 11;
	  int K_FEATURETYPE = 12;
	  int K_CTS = 13;
	  int K_CTSNAME = 14;
	  int K_CDS = 15;
	  int K_MIXIN = 16;
	  int K_DELETE = 17;
	  int K_LIST = 18;
	  int K_SHOW = 19;
	  int K_ALTER = 20;
	  int K_UPDATE = 21;
	  int K_ANALYSIS = 22;
	  int K_PLUGIN = 23;
	  int K_INPUTFEATUREMAP = 24;
	  int K_OUTPUTFEATUREMAP = 25;
	  int K_PLUGINPROPERTIES = 26;
	  int K_PLUGINNAME = 27;
	  int K_GENERALSTATE = 28;
	  /**
	   * The kinds shown in angle brackets in tokenImage, like this one at 29, are given by a
	   * pattern rather than one literal word; the neighbouring 28 is the literal "generalstate".
	   */
	  int K_GENERAL_STATE = 29;
	  int K_BATCHSTATE = 30;
	  int K_BATCH_STATE = 31;
	  int K_UPDATESTATE = 32;
	  int K_UPDATE_STATE = 33;
	  int K_INDEX = 34;
	  int K_INDEXFEATURES = 35;
	  int K_INSERT = 36;
	  int K_ON = 37;
	  int K_OFF = 38;
	  int K_TO = 39;
	  int K_TOP = 40;
	  int K_INTO = 41;
	  int K_VALUES = 42;
	  int K_FROM = 43;
	  int K_WHERE = 44;
	  int K_SET = 45;
	  int K_SELECT = 46;
	  int K_SEARCH = 47;
	  int K_AND = 48;
	  int K_OR = 49;
	  int K_PWN = 50;
	  int K_USER = 51;
	  int K_IDENTIFIED = 52;
	  int K_WITH = 53;
	  int K_PASSWORD = 54;
	  int K_FOR = 55;
	  int K_DROP = 56;
	  int K_GRANT = 57;
	  int K_PRIVILEGE = 58;
	  int K_REVOKE = 59;
	  int K_ROLE = 60;
	  int K_BEGIN = 61;
	  int K_TRANSACTION = 62;
	  int K_COMMIT = 63;
	  int K_ROLLBACK = 64;
	  int K_TASKCOUNTER = 65;
	  int K_PRIMARYKEY = 66;
	  int K_LIMIT=67;
	  int K_ASC=68;
	  int K_DESC=69;
	  int K_CASCADE=70;
	  int K_ENCRYPT=71;
	  int K_AUDIT=72;
	  /**
	   * ATTRIBUTE sits among the keywords but its image is the pattern form "<ATTRIBUTE>".
	   */
	  int ATTRIBUTE=73;
	  int K_ALLPRIVILEGES=74;
	  int K_DELETENAMESPACE=75;
	  /**
	   * Operator and punctuation kinds start here. For example, TILDE is 76 and tokenImage[76] is
	   * "\"~\"", and POINTER 92 maps to "->".
	   */
	  int TILDE = 76;
	  int TINE = 77;
	  int EQUAL = 78;
	  int NOTEQUAL = 79;
	  int OPENPAREN = 80;
	  int CLOSEPAREN = 81;
	  int IS=82;
	  int NOT=83;
	  int NULL=84;
	  int HAVE=85;
	  int COUNT=86;
	  int CONTAIN= 87;
	  int LIKE= 88;
	  int XQUERY=89;
	  int NEARER=90;
	  int WITHIN=91;
	  int POINTER=92;
	  int UPDATEOp=93;
	  
	  /**
	   * Aggregate words; DIS at 95 displays as "DISTINCT".
	   */
	  int AVG=94;
	  int DIS=95;
	  int MAX=96;
	  int MIN=97;
	  int SUM=98;
	  
	  /**
	   * Literal and name kinds from here to 114 are mostly patterns, except S_MULTIVALUE 103 and
	   * S_HIERARCHY 104, which are the literals "-m" and "-h".
	   */
	  int S_NUMBER = 99;
	  int FLOAT = 100;
	  int INTEGER = 101;
	  int DIGIT = 102;

	 int S_MULTIVALUE = 103;
	 int S_HIERARCHY = 104;
	  int S_BOOLEAN = 105;
	  int S_IDENTIFIER = 106;
	  int LETTER = 107;
	  int S_QNAME = 108;
	  int S_LINK = 109;
	  int S_DATE = 110;
	  int S_CHAR_LITERAL = 111;
	  int S_FILEPATH = 112;
	  int S_GENERALIDENTIFIER = 113;
	  int _ESCAPED_CHAR = 114;

	  /**
	   * DEFAULT stands outside the kind sequence and shares the value 0 with EOF, so the two
	   * cannot be told apart by value alone.
	   */
	  int DEFAULT = 0;

	  /**
	   * Holds 124 entries. Indices 115 to 123 ("GET BLOB FROM", ",", the three "FOR ...ACCESS"
	   * forms, ";", "|", "order by", "with feedback") have no named constant above. Quoted entries
	   * show a literal token, and angle-bracket entries name a pattern.
	   */
	  String[] tokenImage = {
	    "<EOF>",
	    "\" \"",
	    "\"\\t\"",
	    "\"\\r\"",
	    "\"\\n\"",
	    "\"ALL\"",
	    "\"ADD\"",
	    "\"USE\"",
	    "\"CREATE\"",
	    "\"EXPORT\"",
	    "\"NAMESPACE\"",
	    "\"FEATURE\"",
	    "\"FEATURETYPE\"",
	    "\"CTS\"",
	    "\"CTSNAME\"",
	    "\"CDS\"",
	    "\"MIXIN\"",
	    "\"DELETE\"",
	    "\"list\"",
	    "\"show\"",
	    "\"alter\"",
	    "\"update\"",
	    "\"analysis\"",
	    "\"plugin\"",
	    "\"inputfeaturemap\"",
	    "\"outputfeaturemap\"",
	    "\"pluginproperties\"",
	    "\"PLUGINNAME\"",
	    "\"generalstate\"",
	    "<K_GENERAL_STATE>",
	    "\"batchstate\"",
	    "<K_BATCH_STATE>",
	    "\"updatestate\"",
	    "<K_UPDATE_STATE>",
	    "\"index\"",
	    "\"INDEXFEATURES\"",
	    "\"insert\"",
	    "\"on\"",
	    "\"off\"",
	    "\"to\"",
	    "\"top\"",
	    "\"into\"",
	    "\"values\"",
	    "\"from\"",
	    "\"where\"",
	    "\"set\"",
	    "\"select\"",
	    "\"search\"",
	    "\"and\"",
	    "\"or\"",
	    "\"pwn\"",
	    "\"user\"",
	    "\"identified by\"",
	    "\"WITH\"",
	    "\"password\"",
	    "\"for\"",
	    "\"DROP\"",
	    "\"GRANT\"",
	    "\"PRIVILEGE\"",
	    "\"revoke\"",
	    "\"ROLE\"",
	    "\"BEGIN\"",
	    "\"TRANSACTION\"",
	    "\"COMMIT\"",
	    "\"ROLLBACK\"",
	    "\"TASKCOUNTER\"",
	    "\"PRIMARY KEY\"",
	    "\"limit\"",
	    "\"asc\"",
	    "\"desc\"",
	    "\"cascade\"",
	    "\"encrypt\"",
	    "\"audit\"",
	    "<ATTRIBUTE>",
	    "\"ALL PRIVILEGES\"",
	    "\"DELETENAMESPACE\"",
	    "\"~\"",
	    "\"^\"",
	    "\"=\"",
	    "<NOTEQUAL>",
	    "\"(\"",
	    "\")\"",
	    "\"is\"",
	    "\"not\"",
	    "\"null\"",
	    "\"have\"",
	    "\"count\"",
	    "\"contain\"",
	    "\"like\"",
	    "\"xquery\"",
	    "\"nearer\"",
	    "\"within\"",
	    "\"->\"",
	    "<UPDATEOp>",
	    "\"avg\"",
	    "\"DISTINCT\"",
	    "\"max\"",
	    "\"min\"",
	    "\"sum\"",
	    "<S_NUMBER>",
	    "<FLOAT>",
	    "<INTEGER>",
	    "<DIGIT>",
	    "\"-m\"",
	    "\"-h\"",
	    "<S_BOOLEAN>",
	    "<S_IDENTIFIER>",
	    "<LETTER>",
	    "<S_QNAME>",
	    "<S_LINK>",
	    "<S_DATE>",
	    "<S_CHAR_LITERAL>",
	    "<S_FILEPATH>",
	    "<S_GENERALIDENTIFIER>",
	    "<_ESCAPED_CHAR>",
	    "\"GET BLOB FROM\"",
	    "\",\"",
	    "\"FOR ROWACCESS\"",
	    "\"FOR COLUMNACCESS\"",
	    "\"FOR BOTHACESS\"",
	    "\";\"",
	    "\"|\"",
	    "\"order by\"",
	    "\"with feedback\"",
	  };

}
