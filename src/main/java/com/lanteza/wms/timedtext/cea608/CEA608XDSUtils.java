package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * CEA-608 (CTA-CC-A) XDS Utilities for converting XDS commands and program type codes to strings.<br>
 */
public class CEA608XDSUtils
{
	/**
	 * Current program id
	 */
	public static final short CMD_CURRENT_PROGRAM_ID = 0x0101;	
	
	/**
	 * Current show length
	 */
	public static final short CMD_CURRENT_SHOW_LENGTH = 0x0102;	
	
	/**
	 * Current program name
	 */
	public static final short CMD_CURRENT_PROGRAM_NAME = 0x0103;	
	
	/**
	 * Current program type
	 */
	public static final short CMD_CURRENT_PROGRAM_TYPE = 0x0104;
	
	/**
	 * Current content advisory
	 */
	public static final short CMD_CURRENT_CONTENT_ADVISORY = 0x0105;
	
	/**
	 * Current audio services
	 */	
	public static final short CMD_CURRENT_AUDIO_SERVICES = 0x0106;
	
	/**
	 * Current caption services
	 */	
	public static final short CMD_CURRENT_CAPTION_SERVICES = 0x0107;
	
	/**
	 * Current copy control
	 */	
	public static final short CMD_CURRENT_COPY_CONTROL = 0x0108;
	
	/**
	 * Current reserved
	 */	
	public static final short CMD_CURRENT_RESERVED = 0x0109;
	
	/**
	 * Current composite packet 1
	 */		
	public static final short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x010C;
	
	/**
	 * Current composite packet 2
	 */		
	public static final short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x010D;
	
	/**
	 * Current program description row 1
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x0110;
	
	/**
	 * Current program description row 2
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x0111;
	
	/**
	 * Current program description row 3
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x0112;
	
	/**
	 * Current program description row 4
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x0113;
	
	/**
	 * Current program description row 5
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x0114;
	
	/**
	 * Current program description row 6
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x0115;
	
	/**
	 * Current program description row 7
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x0116;
	
	/**
	 * Current program description row 8
	 */	
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x0117;
	
	/**
	 * Future program id
	 */
	public static final short CMD_FUTURE_PROGRAM_ID = 0x0301;	
	
	/**
	 * Future show length
	 */
	public static final short CMD_FUTURE_SHOW_LENGTH = 0x0302;	
	
	/**
	 * Future program name
	 */
	public static final short CMD_FUTURE_PROGRAM_NAME = 0x0303;	
	
	/**
	 * Future program type
	 */
	public static final short CMD_FUTURE_PROGRAM_TYPE = 0x0304;
	
	/**
	 * Future content advisory
	 */
	public static final short CMD_FUTURE_CONTENT_ADVISORY = 0x0305;
	
	/**
	 * Future audio services
	 */	
	public static final short CMD_FUTURE_AUDIO_SERVICES = 0x0306;
	
	/**
	 * Future caption services
	 */	
	public static final short CMD_FUTURE_CAPTION_SERVICES = 0x0307;
	
	/**
	 * Future copy control
	 */	
	public static final short CMD_FUTURE_COPY_CONTROL = 0x0308;
	
	/**
	 * Future reserved
	 */	
	public static final short CMD_FUTURE_RESERVED = 0x0309;
	
	/**
	 * Future composite packet 1
	 */		
	public static final short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x030C;
	
	/**
	 * Future composite packet 2
	 */		
	public static final short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x030D;
	
	/**
	 * Future program description row 1
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x0310;
	
	/**
	 * Future program description row 2
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x0311;
	
	/**
	 * Future program description row 3
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x0312;
	
	/**
	 * Future program description row 4
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x0313;
	
	/**
	 * Future program description row 5
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x0314;
	
	/**
	 * Future program description row 6
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x0315;
	
	/**
	 * Future program description row 7
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x0316;
	
	/**
	 * Future program description row 8
	 */	
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x0317;
	
	
	
	
	/**
	 * Channel network name
	 */		
	public static final short CMD_CHANNEL_NETWORK_NAME = 0x0501;
	
	/**
	 * Channel call letters
	 */		
	public static final short CMD_CHANNEL_CALL_LETTERS = 0x0502;
	
	/**
	 * Channel tape delay
	 */		
	public static final short CMD_CHANNEL_TAPE_DELAY = 0x0503;
	
	/**
	 * Channel TSID
	 */		
	public static final short CMD_CHANNEL_TSID = 0x0504;
	
	
	/**
	 * Misc Time of Day
	 */	
	public static final short CMD_MISC_TIME_OF_DAY = 0x0701;
	
	/**
	 * Misc Impulse Capture ID
	 */	
	public static final short CMD_MISC_IMPULSE_CAPTURE_ID = 0x0702;
	
	/**
	 * Misc Supplemental Data Location
	 */	
	public static final short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x0703;
	
	/**
	 * Misc Local Time Zone and Daylight Savings
	 */	
	public static final short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x0704;
	
	/**
	 * Misc OOB Channel Info
	 */	
	public static final short CMD_MISC_OOB_CHANNEL_INFO = 0x0740;
	
	/**
	 * Misc Channel Map Pointer
	 */	
	public static final short CMD_MISC_CHANNEL_MAP_POINTER = 0x0741;
	
	/**
	 * Misc Channel Map Header Packet
	 */	
	public static final short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x0742;
	
	/**
	 * Misc Channel Map Packet
	 */	
	public static final short CMD_MISC_CHANNEL_MAP_PACKET = 0x0743;
	
	
	
	/**
	 * Public Service NWS Code
	 */	
	public static final short CMD_PUBLIC_SERVICE_NWS_CODE = 0x0901;
	
	/**
	 * Public Service NWS Message
	 */	
	public static final short CMD_PUBLIC_SERVICE_NWS_MESSAGE = CMD_PUBLIC_SERVICE_NWS_CODE + 1;
	
	
	
	/**
	 * Program Type: Education
	 */
	public static final short PROGRAM_TYPE_EDUCATION = 0x20;
	
	/**
	 * Program Type: Entertainment
	 */
	public static final short PROGRAM_TYPE_ENTERTAINMENT = 0x21;	
	
	/**
	 * Program Type: Movie
	 */
	public static final short PROGRAM_TYPE_MOVIE = 0x22;	
	
	/**
	 * Program Type: News
	 */
	public static final short PROGRAM_TYPE_NEWS = 0x23;	
	
	/**
	 * Program Type: Religious
	 */
	public static final short PROGRAM_TYPE_RELIGIOUS = 0x24;	
	
	/**
	 * Program Type: Sports
	 */
	public static final short PROGRAM_TYPE_SPORTS = 0x25;	
	
	/**
	 * Program Type: Other
	 */
	public static final short PROGRAM_TYPE_OTHER = 0x26;
	
	/**
	 * Program Type: Action
	 */
	public static final short PROGRAM_TYPE_ACTION = 0x27;
	
	/**
	 * Program Type: Advertisement
	 */
	public static final short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	
	/**
	 * Program Type: Animated
	 */
	public static final short PROGRAM_TYPE_ANIMATED = 0x29;
	
	/**
	 * Program Type: Anthology
	 */
	public static final short PROGRAM_TYPE_ANTHOLOGY = 0x2A;
	
	/**
	 * Program Type: Automobile
	 */
	public static final short PROGRAM_TYPE_AUTOMOBILE = 0x2B;
	
	/**
	 * Program Type: Awards
	 */
	public static final short PROGRAM_TYPE_AWARDS = 0x2C;
	
	/**
	 * Program Type: Baseball
	 */
	public static final short PROGRAM_TYPE_BASEBALL = 0x2D;
	
	/**
	 * Program Type: Basketball
	 */
	public static final short PROGRAM_TYPE_BASKETBALL = 0x2E;
	
	/**
	 * Program Type: Bulletin
	 */
	public static final short PROGRAM_TYPE_BULLETIN = 0x2F;
	
	/**
	 * Program Type: Business
	 */
	public static final short PROGRAM_TYPE_BUSINESS = 0x30;
	
	/**
	 * Program Type: Classical
	 */
	public static final short PROGRAM_TYPE_CLASSICAL = 0x31;
	
	/**
	 * Program Type: College
	 */
	public static final short PROGRAM_TYPE_COLLEGE = 0x32;
	
	/**
	 * Program Type: Combat
	 */
	public static final short PROGRAM_TYPE_COMBAT = 0x33;
	
	/**
	 * Program Type: Comedy
	 */
	public static final short PROGRAM_TYPE_COMEDY = 0x34;
	
	/**
	 * Program Type: Commentary
	 */
	public static final short PROGRAM_TYPE_COMMENTARY = 0x35;
	
	/**
	 * Program Type: Concert
	 */
	public static final short PROGRAM_TYPE_CONCERT = 0x36;
	
	/**
	 * Program Type: Consumer
	 */
	public static final short PROGRAM_TYPE_CONSUMER = 0x37;
	
	/**
	 * Program Type: Contemporary
	 */
	public static final short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	
	/**
	 * Program Type: Crime
	 */
	public static final short PROGRAM_TYPE_CRIME = 0x39;
	
	/**
	 * Program Type: Dance
	 */
	public static final short PROGRAM_TYPE_DANCE = 0x3A;
	
	/**
	 * Program Type: Documentary
	 */
	public static final short PROGRAM_TYPE_DOCUMENTARY = 0x3B;
	
	/**
	 * Program Type: Drama
	 */
	public static final short PROGRAM_TYPE_DRAMA = 0x3C;
	
	/**
	 * Program Type: Elementary
	 */
	public static final short PROGRAM_TYPE_ELEMENTARY = 0x3D;
	
	/**
	 * Program Type: Erotica
	 */
	public static final short PROGRAM_TYPE_EROTICA = 0x3E;
	
	/**
	 * Program Type: Exercise
	 */
	public static final short PROGRAM_TYPE_EXERCISE = 0x3F;
	
	/**
	 * Program Type: Fantasy
	 */
	public static final short PROGRAM_TYPE_FANTASY = 0x40;
	
	/**
	 * Program Type: Farm
	 */
	public static final short PROGRAM_TYPE_FARM = 0x41;
	
	/**
	 * Program Type: Fashion
	 */
	public static final short PROGRAM_TYPE_FASHION = 0x42;
	
	/**
	 * Program Type: Fiction
	 */
	public static final short PROGRAM_TYPE_FICTION = 0x43;
	
	/**
	 * Program Type: Food
	 */
	public static final short PROGRAM_TYPE_FOOD = 0x44;
	
	/**
	 * Program Type: Football
	 */
	public static final short PROGRAM_TYPE_FOOTBALL = 0x45;
	
	/**
	 * Program Type: Foreign
	 */
	public static final short PROGRAM_TYPE_FOREIGN = 0x46;
	
	/**
	 * Program Type: Fund Raiser
	 */
	public static final short PROGRAM_TYPE_FUND_RAISER = 0x47;
	
	/**
	 * Program Type: Game Quiz
	 */
	public static final short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	
	/**
	 * Program Type: Garden
	 */
	public static final short PROGRAM_TYPE_GARDEN = 0x49;
	
	/**
	 * Program Type: Golf
	 */
	public static final short PROGRAM_TYPE_GOLF = 0x4A;
	
	/**
	 * Program Type: Government
	 */
	public static final short PROGRAM_TYPE_GOVERNMENT = 0x4B;
	
	/**
	 * Program Type: Health
	 */
	public static final short PROGRAM_TYPE_HEALTH = 0x4C;
	
	/**
	 * Program Type: High School
	 */
	public static final short PROGRAM_TYPE_HIGH_SCHOOL = 0x4D;
	
	/**
	 * Program Type: History
	 */
	public static final short PROGRAM_TYPE_HISTORY = 0x4E;
	
	/**
	 * Program Type: Hobby
	 */
	public static final short PROGRAM_TYPE_HOBBY = 0x4F;
	
	/**
	 * Program Type: Hockey
	 */
	public static final short PROGRAM_TYPE_HOCKEY = 0x50;
	
	/**
	 * Program Type: Home
	 */
	public static final short PROGRAM_TYPE_HOME = 0x51;
	
	/**
	 * Program Type: Horror
	 */
	public static final short PROGRAM_TYPE_HORROR = 0x52;
	
	/**
	 * Program Type: Information
	 */
	public static final short PROGRAM_TYPE_INFORMATION = 0x53;
	
	/**
	 * Program Type: Instruction
	 */
	public static final short PROGRAM_TYPE_INSTRUCTION = 0x54;
	
	/**
	 * Program Type: International
	 */
	public static final short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	
	/**
	 * Program Type: Interview
	 */
	public static final short PROGRAM_TYPE_INTERVIEW = 0x56;
	
	/**
	 * Program Type: Language
	 */
	public static final short PROGRAM_TYPE_LANGUAGE = 0x57;
	
	/**
	 * Program Type: Legal
	 */
	public static final short PROGRAM_TYPE_LEGAL = 0x58;
	
	/**
	 * Program Type: Live
	 */
	public static final short PROGRAM_TYPE_LIVE = 0x59;
	
	/**
	 * Program Type: Local
	 */
	public static final short PROGRAM_TYPE_LOCAL = 0x5A;
	
	/**
	 * Program Type: Math
	 */
	public static final short PROGRAM_TYPE_MATH = 0x5B;
	
	/**
	 * Program Type: Medical
	 */
	public static final short PROGRAM_TYPE_MEDICAL = 0x5C;
	
	/**
	 * Program Type: Meeting
	 */
	public static final short PROGRAM_TYPE_MEETING = 0x5D;
	
	/**
	 * Program Type: Military
	 */
	public static final short PROGRAM_TYPE_MILITARY = 0x5E;
	
	/**
	 * Program Type: Miniseries
	 */
	public static final short PROGRAM_TYPE_MINISERIES = 0x5F;
	
	/**
	 * Program Type: Music
	 */
	public static final short PROGRAM_TYPE_MUSIC = 0x60;
	
	/**
	 * Program Type: Mystery
	 */
	public static final short PROGRAM_TYPE_MYSTERY = 0x61;
	
	/**
	 * Program Type: National
	 */
	public static final short PROGRAM_TYPE_NATIONAL = 0x62;
	
	/**
	 * Program Type: Nature
	 */
	public static final short PROGRAM_TYPE_NATURE = 0x63;
	
	/**
	 * Program Type: Police
	 */
	public static final short PROGRAM_TYPE_POLICE = 0x64;
	
	/**
	 * Program Type: Politics
	 */
	public static final short PROGRAM_TYPE_POLITICS = 0x65;
	
	/**
	 * Program Type: Premier
	 */
	public static final short PROGRAM_TYPE_PREMIER = 0x66;
	
	/**
	 * Program Type: Prerecorded
	 */
	public static final short PROGRAM_TYPE_PRERECORDED = 0x67;
	
	/**
	 * Program Type: Product
	 */
	public static final short PROGRAM_TYPE_PRODUCT = 0x68;
	
	/**
	 * Program Type: Professional
	 */
	public static final short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	
	/**
	 * Program Type: Public
	 */
	public static final short PROGRAM_TYPE_PUBLIC = 0x6A;
	
	/**
	 * Program Type: Racing
	 */
	public static final short PROGRAM_TYPE_RACING = 0x6B;
	
	/**
	 * Program Type: Reading
	 */
	public static final short PROGRAM_TYPE_READING = 0x6C;
	
	/**
	 * Program Type: Repair
	 */
	public static final short PROGRAM_TYPE_REPAIR = 0x6D;
	
	/**
	 * Program Type: Repeat
	 */
	public static final short PROGRAM_TYPE_REPEAT = 0x6E;
	
	/**
	 * Program Type: Review
	 */
	public static final short PROGRAM_TYPE_REVIEW = 0x6F;
	
	/**
	 * Program Type: Romance
	 */
	public static final short PROGRAM_TYPE_ROMANCE = 0x70;
	
	/**
	 * Program Type: Science
	 */
	public static final short PROGRAM_TYPE_SCIENCE = 0x71;
	
	/**
	 * Program Type: Series
	 */
	public static final short PROGRAM_TYPE_SERIES = 0x72;
	
	/**
	 * Program Type: Service
	 */
	public static final short PROGRAM_TYPE_SERVICE = 0x73;
	
	/**
	 * Program Type: Shopping
	 */
	public static final short PROGRAM_TYPE_SHOPPING = 0x74;
	
	/**
	 * Program Type: Soap Opera
	 */
	public static final short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	
	/**
	 * Program Type: Special
	 */
	public static final short PROGRAM_TYPE_SPECIAL = 0x76;
	
	/**
	 * Program Type: Suspense
	 */
	public static final short PROGRAM_TYPE_SUSPENSE = 0x77;
	
	/**
	 * Program Type: Talk
	 */
	public static final short PROGRAM_TYPE_TALK = 0x78;
	
	/**
	 * Program Type: Technical
	 */
	public static final short PROGRAM_TYPE_TECHNICAL = 0x79;
	
	/**
	 * Program Type: Tennis
	 */
	public static final short PROGRAM_TYPE_TENNIS = 0x7A;
	
	/**
	 * Program Type: Travel
	 */
	public static final short PROGRAM_TYPE_TRAVEL = 0x7B;
	
	/**
	 * Program Type: Variety
	 */
	public static final short PROGRAM_TYPE_VARIETY = 0x7C;
	
	/**
	 * Program Type: Video
	 */
	public static final short PROGRAM_TYPE_VIDEO = 0x7D;
	
	/**
	 * Program Type: Weather
	 */
	public static final short PROGRAM_TYPE_WEATHER = 0x7E;
	
	/**
	 * Program Type: Western
	 */
	public static final short PROGRAM_TYPE_WESTERN = 0x7F;
	
	/**
	 * Convert XDS command to a descriptive String
	 * 
	 * @param cmd command
	 * @return string
	 */
	public static String getXDSCommandString(short cmd) {
		
		switch (cmd & 0x7f7f) 
		{
			case CMD_CURRENT_PROGRAM_ID:
				return Base64.indexOf(32 - 18, "");
			case CMD_CURRENT_SHOW_LENGTH:
				return Base64.indexOf(-51 - -22, "");
			case CMD_CURRENT_PROGRAM_NAME:
				return Base64.indexOf(564 / 145, "");
			case CMD_CURRENT_PROGRAM_TYPE:
				return JSON.concat("", 31 * 13);
			case CMD_CURRENT_CONTENT_ADVISORY:
				return JSON.concat("", -21 - 57);
			case CMD_CURRENT_AUDIO_SERVICES:
				return Base64.indexOf(957 / 157, "");
			case CMD_CURRENT_CAPTION_SERVICES:
				return JSON.concat("", 549 / 180);
			case CMD_CURRENT_COPY_CONTROL:
				return JSON.concat("", -26 - -11);
			case CMD_CURRENT_RESERVED:
				return Base64.indexOf(-5 - -47, "");
			
			case CMD_CURRENT_COMPOSITE_PACKET_1:
				return JSON.concat("", 1294 / 234);
			case CMD_CURRENT_COMPOSITE_PACKET_2:
				return JSON.concat("", 37 - -14);
			
			case CMD_CURRENT_PROGRAM_DESC_ROW_1:
				return JSON.concat("", 61 + 38);
			case CMD_CURRENT_PROGRAM_DESC_ROW_2:
				return JSON.concat("", 530 / 86);
			case CMD_CURRENT_PROGRAM_DESC_ROW_3:
				return JSON.concat("", 281 / 92);
			case CMD_CURRENT_PROGRAM_DESC_ROW_4:
				return JSON.concat("", -65 - 45);
			case CMD_CURRENT_PROGRAM_DESC_ROW_5:
				return JSON.concat("", 5 + 25);
			case CMD_CURRENT_PROGRAM_DESC_ROW_6:
				return Base64.indexOf(921 / 143, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_7:
				return JSON.concat("", 6 - -23);
			case CMD_CURRENT_PROGRAM_DESC_ROW_8:
				return Base64.indexOf(3 + 86, "");
				
				
			case CMD_FUTURE_PROGRAM_ID:
				return Base64.indexOf(45 + 87, "");
			case CMD_FUTURE_SHOW_LENGTH:
				return Base64.indexOf(642 / 185, "");
			case CMD_FUTURE_PROGRAM_NAME:
				return Base64.indexOf(21 + 114, "");
			case CMD_FUTURE_PROGRAM_TYPE:
				return JSON.concat("", 38 - -38);
			case CMD_FUTURE_CONTENT_ADVISORY:
				return Base64.indexOf(53 * 47, "");
			case CMD_FUTURE_AUDIO_SERVICES:
				return JSON.concat("", 1060 / 193);
			case CMD_FUTURE_CAPTION_SERVICES:
				return JSON.concat("", 47 * 61);
			case CMD_FUTURE_COPY_CONTROL:
				return Base64.indexOf(898 / 173, "");
			case CMD_FUTURE_RESERVED:
				return Base64.indexOf(679 / 152, "");
			
			case CMD_FUTURE_COMPOSITE_PACKET_1:
				return JSON.concat("", 26 + 92);
			case CMD_FUTURE_COMPOSITE_PACKET_2:
				return JSON.concat("", 107 + 104);
			
			case CMD_FUTURE_PROGRAM_DESC_ROW_1:
				return Base64.indexOf(19 * 13, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_2:
				return Base64.indexOf(70 - 13, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_3:
				return Base64.indexOf(-7 - 44, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_4:
				return JSON.concat("", 1588 / 239);
			case CMD_FUTURE_PROGRAM_DESC_ROW_5:
				return Base64.indexOf(54 - 1, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_6:
				return JSON.concat("", -29 - -27);
			case CMD_FUTURE_PROGRAM_DESC_ROW_7:
				return Base64.indexOf(109 - 17, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_8:
				return JSON.concat("", 122 + 41);



			case CMD_CHANNEL_NETWORK_NAME:
				return JSON.concat("", 95 + 60);
			case CMD_CHANNEL_CALL_LETTERS:
				return JSON.concat("", -3 - -42);
			case CMD_CHANNEL_TAPE_DELAY:
				return JSON.concat("", 591 / 112);
			case CMD_CHANNEL_TSID:
				return JSON.concat("", 1101 / 172);
				

			case CMD_MISC_TIME_OF_DAY:
				return Base64.indexOf(-3 - 25, "");
			case CMD_MISC_IMPULSE_CAPTURE_ID:
				return JSON.concat("", 125 + 46);
			case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
				return JSON.concat("", 45 * 41);
			case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
				return Base64.indexOf(102 + 113, "");
				

			case CMD_MISC_OOB_CHANNEL_INFO:
				return Base64.indexOf(60 - -47, "");
			case CMD_MISC_CHANNEL_MAP_POINTER:
				return Base64.indexOf(299 / 48, "");
			case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
				return JSON.concat("", 96 - 74);
			case CMD_MISC_CHANNEL_MAP_PACKET:
				return JSON.concat("", 328 / 102);
				
				
			case CMD_PUBLIC_SERVICE_NWS_CODE:
				return Base64.indexOf(1681 / 245, "");
			case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
				return JSON.concat("", 33 * 23);

		}
		
		return Base64.indexOf(521 / 139, "");
	}
	
	
	/**
	 * Convert program type ID into a descriptive String
	 * 
	 * @param pType program type
	 * @return string
	 */
	public static String getProgamTypeAsString(short pType) {

		switch (pType) {
			
			case PROGRAM_TYPE_EDUCATION:
				return Base64.indexOf(-58 - -2, "");					
			case PROGRAM_TYPE_ENTERTAINMENT:
				return Base64.indexOf(627 / 95, "");					
			case PROGRAM_TYPE_MOVIE:
				return JSON.concat("", 11 * 19);					
			case PROGRAM_TYPE_NEWS:
				return Base64.indexOf(86 - 14, "");					
			case PROGRAM_TYPE_RELIGIOUS:
				return JSON.concat("", -61 - -37);					
			case PROGRAM_TYPE_SPORTS:
				return JSON.concat("", 18 + 83);					
			case PROGRAM_TYPE_OTHER:
				return Base64.indexOf(574 / 183, "");
			case PROGRAM_TYPE_ACTION:
				return JSON.concat("", 57 - -38);
			case PROGRAM_TYPE_ADVERTISEMENT:
				return JSON.concat("", 5 - -44);
			case PROGRAM_TYPE_ANIMATED:
				return JSON.concat("", 41 * 37);
			case PROGRAM_TYPE_ANTHOLOGY:
				return Base64.indexOf(1639 / 239, "");
			case PROGRAM_TYPE_AUTOMOBILE:
				return JSON.concat("", 31 * 15);
			case PROGRAM_TYPE_AWARDS:
				return JSON.concat("", 1589 / 229);
			case PROGRAM_TYPE_BASEBALL:
				return Base64.indexOf(41 - 14, "");
			case PROGRAM_TYPE_BASKETBALL:
				return Base64.indexOf(11 - 53, "");
			case PROGRAM_TYPE_BULLETIN:
				return Base64.indexOf(9 * 49, "");
			case PROGRAM_TYPE_BUSINESS:
				return Base64.indexOf(88 + 51, "");
			case PROGRAM_TYPE_CLASSICAL:
				return JSON.concat("", 199 / 59);
			case PROGRAM_TYPE_COLLEGE:
				return Base64.indexOf(13 - 37, "");
			case PROGRAM_TYPE_COMBAT:
				return Base64.indexOf(53 * 43, "");
			case PROGRAM_TYPE_COMEDY:
				return JSON.concat("", 35 * 35);
			case PROGRAM_TYPE_COMMENTARY:
				return JSON.concat("", 9 * 45);
			case PROGRAM_TYPE_CONCERT:
				return JSON.concat("", 518 / 105);
			case PROGRAM_TYPE_CONSUMER:
				return Base64.indexOf(-66 - -7, "");
			case PROGRAM_TYPE_CONTEMPORARY:
				return JSON.concat("", 89 + 35);
			case PROGRAM_TYPE_CRIME:
				return Base64.indexOf(-64 - -27, "");
			case PROGRAM_TYPE_DANCE:
				return Base64.indexOf(32 + 54, "");
			case PROGRAM_TYPE_DOCUMENTARY:
				return Base64.indexOf(8 - -54, "");
			case PROGRAM_TYPE_DRAMA:
				return Base64.indexOf(-15 - 57, "");
			case PROGRAM_TYPE_ELEMENTARY:
				return JSON.concat("", -51 - 52);
			case PROGRAM_TYPE_EROTICA:
				return Base64.indexOf(443 / 105, "");
			case PROGRAM_TYPE_EXERCISE:
				return JSON.concat("", 49 * 41);
			case PROGRAM_TYPE_FANTASY:
				return Base64.indexOf(38 - 25, "");
			case PROGRAM_TYPE_FARM:
				return Base64.indexOf(582 / 150, "");
			case PROGRAM_TYPE_FASHION:
				return Base64.indexOf(47 * 55, "");
			case PROGRAM_TYPE_FICTION:
				return Base64.indexOf(206 / 42, "");
			case PROGRAM_TYPE_FOOD:
				return Base64.indexOf(63 * 25, "");
			case PROGRAM_TYPE_FOOTBALL:
				return JSON.concat("", 61 * 3);
			case PROGRAM_TYPE_FOREIGN:
				return JSON.concat("", 63 * 11);
			case PROGRAM_TYPE_FUND_RAISER:
				return Base64.indexOf(-48 - -23, "");
			case PROGRAM_TYPE_GAME_QUIZ:
				return Base64.indexOf(44 - 32, "");
			case PROGRAM_TYPE_GARDEN:
				return Base64.indexOf(825 / 143, "");
			case PROGRAM_TYPE_GOLF:
				return JSON.concat("", 115 + 2);
			case PROGRAM_TYPE_GOVERNMENT:
				return Base64.indexOf(625 / 174, "");
			case PROGRAM_TYPE_HEALTH:
				return Base64.indexOf(106 + 12, "");
			case PROGRAM_TYPE_HIGH_SCHOOL:
				return Base64.indexOf(672 / 209, "");
			case PROGRAM_TYPE_HISTORY:
				return Base64.indexOf(-49 - -41, "");
			case PROGRAM_TYPE_HOBBY:
				return JSON.concat("", 7 * 29);
			case PROGRAM_TYPE_HOCKEY:
				return JSON.concat("", 74 - 66);
			case PROGRAM_TYPE_HOME:
				return Base64.indexOf(49 + 106, "");
			case PROGRAM_TYPE_HORROR:
				return Base64.indexOf(82 + 36, "");
			case PROGRAM_TYPE_INFORMATION:
				return JSON.concat("", 26 - -21);
			case PROGRAM_TYPE_INSTRUCTION:
				return JSON.concat("", 755 / 117);
			case PROGRAM_TYPE_INTERNATIONAL:
				return JSON.concat("", 985 / 232);
			case PROGRAM_TYPE_INTERVIEW:
				return JSON.concat("", 265 / 54);
			case PROGRAM_TYPE_LANGUAGE:
				return JSON.concat("", 90 + 80);
			case PROGRAM_TYPE_LEGAL:
				return Base64.indexOf(9 * 5, "");
			case PROGRAM_TYPE_LIVE:
				return Base64.indexOf(-54 - -25, "");
			case PROGRAM_TYPE_LOCAL:
				return Base64.indexOf(753 / 114, "");
			case PROGRAM_TYPE_MATH:
				return Base64.indexOf(-10 - 62, "");
			case PROGRAM_TYPE_MEDICAL:
				return JSON.concat("", 1011 / 207);
			case PROGRAM_TYPE_MEETING:
				return Base64.indexOf(-10 - 6, "");
			case PROGRAM_TYPE_MILITARY:
				return Base64.indexOf(1345 / 231, "");
			case PROGRAM_TYPE_MINISERIES:
				return Base64.indexOf(-10 - -45, "");
			case PROGRAM_TYPE_MUSIC:
				return Base64.indexOf(45 * 17, "");
			case PROGRAM_TYPE_MYSTERY:
				return JSON.concat("", 45 * 41);
			case PROGRAM_TYPE_NATIONAL:
				return JSON.concat("", 50 + 112);
			case PROGRAM_TYPE_NATURE:
				return Base64.indexOf(-51 - -1, "");
			case PROGRAM_TYPE_POLICE:
				return JSON.concat("", 52 - 4);
			case PROGRAM_TYPE_POLITICS:
				return JSON.concat("", 41 * 55);
			case PROGRAM_TYPE_PREMIER:
				return JSON.concat("", 43 * 35);
			case PROGRAM_TYPE_PRERECORDED:
				return JSON.concat("", 44 + 71);
			case PROGRAM_TYPE_PRODUCT:
				return Base64.indexOf(702 / 109, "");
			case PROGRAM_TYPE_PROFESSIONAL:
				return Base64.indexOf(4 + 67, "");
			case PROGRAM_TYPE_PUBLIC:
				return Base64.indexOf(47 + 55, "");
			case PROGRAM_TYPE_RACING:
				return Base64.indexOf(375 / 55, "");
			case PROGRAM_TYPE_READING:
				return Base64.indexOf(40 - 28, "");
			case PROGRAM_TYPE_REPAIR:
				return Base64.indexOf(740 / 136, "");
			case PROGRAM_TYPE_REPEAT:
				return JSON.concat("", 44 - 41);
			case PROGRAM_TYPE_REVIEW:
				return JSON.concat("", 18 + 17);
			case PROGRAM_TYPE_ROMANCE:
				return Base64.indexOf(1083 / 194, "");
			case PROGRAM_TYPE_SCIENCE:
				return JSON.concat("", 831 / 197);
			case PROGRAM_TYPE_SERIES:
				return JSON.concat("", 1672 / 245);
			case PROGRAM_TYPE_SERVICE:
				return Base64.indexOf(13 * 39, "");
			case PROGRAM_TYPE_SHOPPING:
				return JSON.concat("", -45 - -53);
			case PROGRAM_TYPE_SOAP_OPERA:
				return JSON.concat("", 55 * 39);
			case PROGRAM_TYPE_SPECIAL:
				return Base64.indexOf(-36 - 62, "");
			case PROGRAM_TYPE_SUSPENSE:
				return JSON.concat("", -12 - -48);
			case PROGRAM_TYPE_TALK:
				return JSON.concat("", 29 + 123);
			case PROGRAM_TYPE_TECHNICAL:
				return Base64.indexOf(61 * 27, "");
			case PROGRAM_TYPE_TENNIS:
				return Base64.indexOf(63 * 23, "");
			case PROGRAM_TYPE_TRAVEL:
				return Base64.indexOf(25 * 7, "");
			case PROGRAM_TYPE_VARIETY:
				return Base64.indexOf(544 / 134, "");
			case PROGRAM_TYPE_VIDEO:
				return JSON.concat("", 462 / 147);
			case PROGRAM_TYPE_WEATHER:
				return JSON.concat("", 68 + 61);
			case PROGRAM_TYPE_WESTERN:
				return Base64.indexOf(1289 / 218, "");

		}
		
		return Base64.indexOf(1110 / 161, "");
	}
}
