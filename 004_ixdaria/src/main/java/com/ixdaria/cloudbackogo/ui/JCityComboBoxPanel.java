/*
 * Defines a JPanel subtype that carries a fixed, ordered catalogue of 277 rows for a city picker,
 * built once when the class is initialized, together with the nested Rdr enum that tags each city.
 * The rows fall into eight groups. Each group opens with a header row (id -1, flag true, empty
 * zone string, null Rdr) and is followed by its city rows. Each city row has a unique positive id,
 * a label, flag false, a tz-database style zone string and one Rdr constant. Rdr turns a constant
 * into its id string, and getRdr turns that string back into the constant.
 */
package com.ixdaria.cloudbackogo.ui;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Covers both the panel and the anonymous LinkedList subclass below. Each of them is Serializable
 * without a serialVersionUID, and an annotation on a class also reaches the nested and anonymous
 * classes declared inside it.
 */
@SuppressWarnings("serial")
public class JCityComboBoxPanel extends JPanel {

	/**
	 * Double-brace initialization: an anonymous LinkedList subclass whose instance initializer
	 * runs the add calls below, in source order, when this static field is initialized. The list
	 * is therefore filled once per class load, and list position follows source order. Because it
	 * is built in a static context, the anonymous class holds no reference to a panel instance.
	 * final fixes only the reference: the list itself stays modifiable, and any change is seen by
	 * every reader of this field. Size after initialization is 269 cities plus 8 headers, 277
	 * rows.
	 */
	public static final List < CityListItem > cities = new LinkedList < CityListItem >() {{
		// Header row pattern, repeated before each group: id -1, true, empty zone string and null
		// Rdr. All eight headers share the id -1, so the id alone cannot tell headers apart. Code
		// that reads the Rdr of a row has to allow for null here.
		add( new CityListItem ( -1, "Asia", true, "", null ) );
		// City row pattern: id, label, false, zone string, Rdr. City ids run from 1 to 269 without
		// gaps in list order, but they are not list indexes, because each header above shifts
		// positions by one: index = id - 1 + headers above. Example: Almaty, id 1 with one header
		// above, sits at index 1. Apia, id 72 with two headers above, sits at index 73. Stanley,
		// id 269 with eight headers above, sits at index 276, the last of 277.
		add( new CityListItem (  1, "Almaty", false, "Asia/Almaty", Rdr.ASIA ) );
		// The Rdr is set per city and does not follow from the group header. Within the Asia
		// group, Almaty carries ASIA, this row (Amman) carries EUROPE, and the next row (Anadyr)
		// carries AMERICA.
		add( new CityListItem (  2, "Amman", false, "Asia/Amman", Rdr.EUROPE ) );
		add( new CityListItem (  3, "Anadyr", false, "Asia/Anadyr", Rdr.AMERICA ) );
		// Zone strings do not always share the header's area prefix. This row sits under Asia with
		// an Indian/ zone, and later rows under America use US/ and Canada/ zones. Group
		// membership comes only from position after a header row, never from the zone string.
		add( new CityListItem (  4, "Antananarivo", false, "Indian/Antananarivo", Rdr.ASIA ) );
		add( new CityListItem (  5, "Ashgabat", false, "Asia/Ashgabat", Rdr.EUROPE ) );
		add( new CityListItem (  6, "Baghdad", false, "Asia/Baghdad", Rdr.EUROPE ) );
		add( new CityListItem (  7, "Bahrain", false, "Asia/Bahrain", Rdr.EUROPE ) );
		add( new CityListItem (  8, "Baku", false, "Asia/Baku", Rdr.EUROPE ) );
		add( new CityListItem (  9, "Bangkok", false, "Asia/Bangkok", Rdr.ASIA ) );
		add( new CityListItem (  10, "Beirut", false, "Asia/Beirut", Rdr.EUROPE ) );
		add( new CityListItem (  11, "Bishkek", false, "Asia/Bishkek", Rdr.ASIA ) );
		add( new CityListItem (  12, "Chita", false, "Asia/Chita", Rdr.ASIA ) );
		add( new CityListItem (  13, "Chongqing", false, "Asia/Chongqing", Rdr.ASIA ) );
		add( new CityListItem (  14, "Colombo", false, "Asia/Colombo", Rdr.ASIA ) );
		add( new CityListItem (  15, "Damascus", false, "Asia/Damascus", Rdr.EUROPE ) );
		add( new CityListItem (  16, "Dhaka", false, "Asia/Dhaka", Rdr.ASIA ) );
		add( new CityListItem (  17, "Dili", false, "Asia/Dili", Rdr.ASIA ) );
		add( new CityListItem (  18, "Dubai", false, "Asia/Dubai", Rdr.EUROPE ) );
		add( new CityListItem (  19, "Dushanbe", false, "Asia/Dushanbe", Rdr.ASIA ) );
		add( new CityListItem (  20, "Gaza", false, "Asia/Gaza", Rdr.EUROPE ) );
		add( new CityListItem (  21, "Harbin", false, "Asia/Harbin", Rdr.ASIA ) );
		add( new CityListItem (  22, "Ho Chi Minh", false, "Asia/Ho_Chi_Minh", Rdr.ASIA ) );
		add( new CityListItem (  23, "Hong Kong", false, "Asia/Hong_Kong", Rdr.ASIA ) );
		add( new CityListItem (  24, "Irkutsk", false, "Asia/Irkutsk", Rdr.ASIA ) );
		add( new CityListItem (  25, "Jakarta", false, "Asia/Jakarta", Rdr.ASIA ) );
		add( new CityListItem (  26, "Jayapura", false, "Asia/Jayapura", Rdr.ASIA ) );
		add( new CityListItem (  27, "Jerusalem", false, "Asia/Jerusalem", Rdr.EUROPE ) );
		add( new CityListItem (  28, "Kabul", false, "Asia/Kabul", Rdr.ASIA ) );
		add( new CityListItem (  29, "Karachi", false, "Asia/Karachi", Rdr.ASIA ) );
		add( new CityListItem (  30, "Kashgar Prefecture", false, "Asia/Kashgar", Rdr.ASIA ) );
		add( new CityListItem (  31, "Kathmandu", false, "Asia/Katmandu", Rdr.ASIA ) );
		add( new CityListItem (  32, "Kerguelen Archipelago", false, "Indian/Kerguelen", Rdr.ASIA ) );
		add( new CityListItem (  33, "Kolkata", false, "Asia/Kolkata", Rdr.ASIA ) );
		add( new CityListItem (  34, "Krasnoyarsk", false, "Asia/Krasnoyarsk", Rdr.ASIA ) );
		add( new CityListItem (  35, "Kuala Lumpur", false, "Asia/Kuala_Lumpur", Rdr.ASIA ) );
		add( new CityListItem (  36, "Kuching", false, "Asia/Kuching", Rdr.ASIA ) );
		add( new CityListItem (  37, "Kuwait", false, "Asia/Kuwait", Rdr.EUROPE ) );
		add( new CityListItem (  38, "Magadan", false, "Asia/Magadan", Rdr.ASIA ) );
		add( new CityListItem (  39, "Makassar", false, "Asia/Makassar", Rdr.ASIA ) );
		add( new CityListItem (  40, "Manila", false, "Asia/Manila", Rdr.ASIA ) );
		add( new CityListItem (  41, "Muscat", false, "Asia/Muscat", Rdr.EUROPE ) );
		add( new CityListItem (  42, "Novokuznetsk", false, "Asia/Novokuznetsk", Rdr.ASIA ) );
		add( new CityListItem (  43, "Novosibirsk", false, "Asia/Novosibirsk", Rdr.ASIA ) );
		add( new CityListItem (  44, "Omsk", false, "Asia/Omsk", Rdr.EUROPE ) );
		add( new CityListItem (  45, "Phnom Penh", false, "Asia/Phnom_Penh", Rdr.ASIA ) );
		add( new CityListItem (  46, "Pontianak", false, "Asia/Pontianak", Rdr.ASIA ) );
		add( new CityListItem (  47, "Pyongyang", false, "Asia/Pyongyang", Rdr.ASIA ) );
		add( new CityListItem (  48, "Kostanay", false, "Asia/Qostanay", Rdr.EUROPE ) );
		add( new CityListItem (  49, "Riyadh", false, "Asia/Riyadh", Rdr.EUROPE ) );
		// This row and Ho Chi Minh above have different labels, ids and zone strings, so both
		// remain separate choices.
		add( new CityListItem (  50, "Saigon", false, "Asia/Saigon", Rdr.ASIA ) );
		add( new CityListItem (  51, "Sakhalin", false, "Asia/Sakhalin", Rdr.ASIA ) );
		add( new CityListItem (  52, "Samarkand", false, "Asia/Samarkand", Rdr.EUROPE ) );
		add( new CityListItem (  53, "Seoul", false, "Asia/Seoul", Rdr.ASIA ) );
		add( new CityListItem (  54, "Shanghai", false, "Asia/Shanghai", Rdr.ASIA ) );
		add( new CityListItem (  55, "Singapore", false, "Asia/Singapore", Rdr.ASIA ) );
		add( new CityListItem (  56, "Taipei", false, "Asia/Taipei", Rdr.ASIA ) );
		add( new CityListItem (  57, "Tashkent", false, "Asia/Tashkent", Rdr.EUROPE ) );
		add( new CityListItem (  58,  "Tbilisi", false, "Asia/Tbilisi", Rdr.EUROPE ) );
		add( new CityListItem (  59, "Tehran", false, "Asia/Tehran", Rdr.EUROPE ) );
		add( new CityListItem (  60, "Tel Aviv-Yafo", false, "Asia/Tel_Aviv", Rdr.EUROPE ) );
		add( new CityListItem (  61, "Thimphu", false, "Asia/Thimphu", Rdr.ASIA ) );
		add( new CityListItem (  62, "Tokyo", false, "Asia/Tokyo", Rdr.ASIA ) );
		add( new CityListItem (  63, "Tomsk", false, "Asia/Tomsk", Rdr.ASIA ) );
		add( new CityListItem (  64, "Ulaanbaatar", false, "Asia/Ulaanbaatar", Rdr.ASIA ) );
		add( new CityListItem (  65, "\u00c3\u0153r\u00c3\u00bcmqi", false, "Asia/Urumqi", Rdr.ASIA ) );
		add( new CityListItem (  66, "Vientiane Capital", false, "Asia/Vientiane", Rdr.ASIA ) );
		add( new CityListItem (  67, "Vladivostok", false, "Asia/Vladivostok", Rdr.ASIA ) );
		add( new CityListItem (  68, "Yakutsk", false, "Asia/Yakutsk", Rdr.ASIA ) );
		add( new CityListItem (  69, "Yangon", false, "Asia/Yangon", Rdr.ASIA ) );
		add( new CityListItem (  70, "Yekaterinburg", false, "Asia/Yekaterinburg", Rdr.EUROPE ) );
		add( new CityListItem (  71, "Yerevan", false, "Asia/Yerevan", Rdr.EUROPE ) );
		// Pacific group: ids continue from 72 instead of restarting, which keeps ids unique across
		// all groups.
		add( new CityListItem (  -1, "Pacific", true, "", null ) );
		add( new CityListItem (  72, "Apia", false, "Pacific/Apia", Rdr.ASIA ) );
		add( new CityListItem (  73, "Auckland", false, "Pacific/Auckland", Rdr.ASIA ) );
		add( new CityListItem (  74, "Enderbury Island", false, "Pacific/Enderbury", Rdr.ASIA ) );
		add( new CityListItem (  75, "Funafuti", false, "Pacific/Funafuti", Rdr.ASIA ) );
		add( new CityListItem (  76, "Honolulu", false, "Pacific/Honolulu", Rdr.AMERICA ) );
		add( new CityListItem (  77, "Kanton Island", false, "Pacific/Kanton", Rdr.ASIA ) );
		add( new CityListItem (  78, "Christmas Island", false, "Pacific/Kiritimati", Rdr.AMERICA ) );
		add( new CityListItem (  79, "Majuro", false, "Pacific/Majuro", Rdr.ASIA ) );
		add( new CityListItem (  80, "Marquesas Islands", false, "Pacific/Marquesas", Rdr.AMERICA ) );
		add( new CityListItem (  81, "Noumea", false, "Pacific/Noumea", Rdr.ASIA ) );
		add( new CityListItem (  82, "Pago Pago", false, "Pacific/Pago_Pago", Rdr.ASIA ) );
		add( new CityListItem (  83, "Port Moresby", false, "Pacific/Port_Moresby", Rdr.ASIA ) );
		add( new CityListItem (  84, "Saipan", false, "Pacific/Saipan", Rdr.ASIA ) );
		add( new CityListItem (  85, "Tongatapu", false, "Pacific/Tongatapu", Rdr.ASIA ) );
		// Europe group, ids 86 to 144; every city row in it carries EUROPE.
		add( new CityListItem (  -1, "Europe", true, "", null ) );
		add( new CityListItem (  86, "Amsterdam", false, "Europe/Amsterdam", Rdr.EUROPE ) );
		add( new CityListItem (  87, "Andorra la Vella", false, "Europe/Andorra", Rdr.EUROPE ) );
		add( new CityListItem (  88, "Athens", false, "Europe/Athens", Rdr.EUROPE ) );
		add( new CityListItem (  89, "Belfast", false, "Europe/Belfast", Rdr.EUROPE ) );
		add( new CityListItem (  90, "Belgrade", false, "Europe/Belgrade", Rdr.EUROPE ) );
		add( new CityListItem (  91, "Berlin", false, "Europe/Berlin", Rdr.EUROPE ) );
		add( new CityListItem (  92, "Bratislava", false, "Europe/Bratislava", Rdr.EUROPE ) );
		add( new CityListItem (  93, "Brussels", false, "Europe/Brussels", Rdr.EUROPE ) );
		add( new CityListItem (  94, "Bucharest", false, "Europe/Bucharest", Rdr.EUROPE ) );
		add( new CityListItem (  95, "Budapest", false, "Europe/Budapest", Rdr.EUROPE ) );
		add( new CityListItem (  96, "Chi\u00c8\u2122in\u00c4\u0192u", false, "Europe/Chisinau", Rdr.EUROPE ) );
		add( new CityListItem (  97, "Copenhagen", false, "Europe/Copenhagen", Rdr.EUROPE ) );
		add( new CityListItem (  98, "Dublin", false, "Europe/Dublin", Rdr.EUROPE ) );
		add( new CityListItem (  99, "Frankfurt", false, "Europe/Frankfurt", Rdr.EUROPE ) );
		add( new CityListItem (  100,  "Gibraltar", false, "Europe/Gibraltar", Rdr.EUROPE ) );
		add( new CityListItem (  101, "Helsinki", false, "Europe/Helsinki", Rdr.EUROPE ) );
		add( new CityListItem (  102, "Isle of Man", false, "Europe/Isle_of_Man", Rdr.EUROPE ) );
		add( new CityListItem (  103, "Istanbul", false, "Europe/Istanbul", Rdr.EUROPE ) );
		add( new CityListItem (  104, "Jersey", false, "Europe/Jersey", Rdr.EUROPE ) );
		add( new CityListItem (  105, "Kaliningrad", false, "Europe/Kaliningrad", Rdr.EUROPE ) );
		// Labels and zone strings are kept separately and can differ in spelling, as Kyiv and
		// Europe/Kiev do here. Code that holds one of them cannot derive the other; it has to look
		// up the row.
		add( new CityListItem (  106, "Kyiv", false, "Europe/Kiev", Rdr.EUROPE ) );
		add( new CityListItem (  107, "Kirov", false, "Europe/Kirov", Rdr.EUROPE ) );
		add( new CityListItem (  108, "Lisbon", false, "Europe/Lisbon", Rdr.EUROPE ) );
		add( new CityListItem (  109, "Ljubljana", false, "Europe/Ljubljana", Rdr.EUROPE ) );
		add( new CityListItem (  110, "London", false, "Europe/London", Rdr.EUROPE ) );
		add( new CityListItem (  111, "Luxembourg", false, "Europe/Luxembourg", Rdr.EUROPE ) );
		add( new CityListItem (  112, "Madrid", false, "Europe/Madrid", Rdr.EUROPE ) );
		add( new CityListItem (  113, "Mariehamn", false, "Europe/Mariehamn", Rdr.EUROPE ) );
		add( new CityListItem (  114, "Minsk", false, "Europe/Minsk", Rdr.EUROPE ) );
		add( new CityListItem (  115, "Monaco", false, "Europe/Monaco", Rdr.EUROPE ) );
		add( new CityListItem (  116, "Moscow", false, "Europe/Moscow", Rdr.EUROPE ) );
		add( new CityListItem (  117, "Nicosia", false, "Europe/Nicosia", Rdr.EUROPE ) );
		add( new CityListItem (  118, "Oslo", false, "Europe/Oslo", Rdr.EUROPE ) );
		add( new CityListItem (  119, "Paris", false, "Europe/Paris", Rdr.EUROPE ) );
		add( new CityListItem (  120, "Podgorica", false, "Europe/Podgorica", Rdr.EUROPE ) );
		add( new CityListItem (  121, "Prague", false, "Europe/Prague", Rdr.EUROPE ) );
		add( new CityListItem (  122, "Riga", false, "Europe/Riga", Rdr.EUROPE ) );
		add( new CityListItem (  123, "Rome", false, "Europe/Rome", Rdr.EUROPE ) );
		add( new CityListItem (  124, "Samara", false, "Europe/Samara", Rdr.EUROPE ) );
		add( new CityListItem (  125, "San Marino", false, "Europe/San_Marino", Rdr.EUROPE ) );
		add( new CityListItem (  126, "Sarajevo", false, "Europe/Sarajevo", Rdr.EUROPE ) );
		add( new CityListItem (  127, "Saratov", false, "Europe/Saratov", Rdr.EUROPE ) );
		add( new CityListItem (  128, "Simferopol", false, "Europe/Simferopol", Rdr.EUROPE ) );
		add( new CityListItem (  129, "Skopje", false, "Europe/Skopje", Rdr.EUROPE ) );
		add( new CityListItem (  130, "Sofia", false, "Europe/Sofia", Rdr.EUROPE ) );
		add( new CityListItem (  131, "Stockholm", false, "Europe/Stockholm", Rdr.EUROPE ) );
		add( new CityListItem (  132, "Tallinn", false, "Europe/Tallinn", Rdr.EUROPE ) );
		add( new CityListItem (  133,  "Tiraspol", false, "Europe/Tiraspol", Rdr.EUROPE ) );
		add( new CityListItem (  134, "Ulyanovsk", false, "Europe/Ulyanovsk", Rdr.EUROPE ) );
		add( new CityListItem (  135, "Uzhhorod", false, "Europe/Uzhgorod", Rdr.EUROPE ) );
		add( new CityListItem (  136, "Vaduz", false, "Europe/Vaduz", Rdr.EUROPE ) );
		add( new CityListItem (  137, "Vatican", false, "Europe/Vatican", Rdr.EUROPE ) );
		add( new CityListItem (  138, "Vienna", false, "Europe/Vienna", Rdr.EUROPE ) );
		add( new CityListItem (  139, "Vilnius", false, "Europe/Vilnius", Rdr.EUROPE ) );
		add( new CityListItem (  140, "Volgograd", false, "Europe/Volgograd", Rdr.EUROPE ) );
		add( new CityListItem (  141, "Warsaw", false, "Europe/Warsaw", Rdr.EUROPE ) );
		add( new CityListItem (  142, "Zagreb", false, "Europe/Zagreb", Rdr.EUROPE ) );
		add( new CityListItem (  143, "Zaporizhzhia", false, "Europe/Zaporozhye", Rdr.EUROPE ) );
		add( new CityListItem (  144, "Zurich", false, "Europe/Zurich", Rdr.EUROPE ) );
		// Africa group, ids 145 to 194. Every row here also carries EUROPE, so in this table
		// EUROPE tags cities from more than one group.
		add( new CityListItem (  -1, "Africa", true, "", null ) );
		add( new CityListItem (  145, "Abidjan", false, "Africa/Abidjan", Rdr.EUROPE ) );
		add( new CityListItem (  146, "Accra", false, "Africa/Accra", Rdr.EUROPE ) );
		add( new CityListItem (  147, "Addis Ababa", false, "Africa/Addis_Ababa", Rdr.EUROPE ) );
		add( new CityListItem (  148, "Algiers", false, "Africa/Algiers", Rdr.EUROPE ) );
		add( new CityListItem (  149, "Asmara", false, "Africa/Asmara", Rdr.EUROPE ) );
		add( new CityListItem (  150, "Bamako", false, "Africa/Bamako", Rdr.EUROPE ) );
		add( new CityListItem (  151, "Bangui", false, "Africa/Bangui", Rdr.EUROPE ) );
		add( new CityListItem (  152, "Bissau", false, "Africa/Bissau", Rdr.EUROPE ) );
		add( new CityListItem (  153, "Blantyre", false, "Africa/Blantyre", Rdr.EUROPE ) );
		add( new CityListItem (  154, "Brazzaville", false, "Africa/Brazzaville", Rdr.EUROPE ) );
		add( new CityListItem (  155, "Bujumbura", false, "Africa/Bujumbura", Rdr.EUROPE ) );
		add( new CityListItem (  156, "Cairo", false, "Africa/Cairo", Rdr.EUROPE ) );
		add( new CityListItem (  157, "Casablanca", false, "Africa/Casablanca", Rdr.EUROPE ) );
		add( new CityListItem (  158, "Ceuta", false, "Africa/Ceuta", Rdr.EUROPE ) );
		add( new CityListItem (  159, "Conakry", false, "Africa/Conakry", Rdr.EUROPE ) );
		add( new CityListItem (  160, "Dakar", false, "Africa/Dakar", Rdr.EUROPE ) );
		add( new CityListItem (  161, "Dar es Salaam", false, "Africa/Dar_es_Salaam", Rdr.EUROPE ) );
		add( new CityListItem (  162, "Djibouti", false, "Africa/Djibouti", Rdr.EUROPE ) );
		add( new CityListItem (  163, "Laayoune", false, "Africa/El_Aaiun", Rdr.EUROPE ) );
		add( new CityListItem (  164, "Freetown", false, "Africa/Freetown", Rdr.EUROPE ) );
		add( new CityListItem (  165, "Gaborone", false, "Africa/Gaborone", Rdr.EUROPE ) );
		add( new CityListItem (  166, "Harare", false, "Africa/Harare", Rdr.EUROPE ) );
		add( new CityListItem (  167, "Johannesburg", false, "Africa/Johannesburg", Rdr.EUROPE ) );
		add( new CityListItem (  168, "Juba", false, "Africa/Juba", Rdr.EUROPE ) );
		add( new CityListItem (  169, "Kampala", false, "Africa/Kampala", Rdr.EUROPE ) );
		add( new CityListItem (  170, "Khartoum", false, "Africa/Khartoum", Rdr.EUROPE ) );
		add( new CityListItem (  171, "Kigali", false, "Africa/Kigali", Rdr.EUROPE ) );
		add( new CityListItem (  172, "Kinshasa", false, "Africa/Kinshasa", Rdr.EUROPE ) );
		add( new CityListItem (  173, "Lagos", false, "Africa/Lagos", Rdr.EUROPE ) );
		add( new CityListItem (  174, "Libreville", false, "Africa/Libreville", Rdr.EUROPE ) );
		add( new CityListItem (  175, "Lom\u00c3\u00a9", false, "Africa/Lome", Rdr.EUROPE ) );
		add( new CityListItem (  176, "Luanda", false, "Africa/Luanda", Rdr.EUROPE ) );
		add( new CityListItem (  177, "Lubumbashi", false, "Africa/Lubumbashi", Rdr.EUROPE ) );
		add( new CityListItem (  178, "Lusaka", false, "Africa/Lusaka", Rdr.EUROPE ) );
		add( new CityListItem (  179, "Malabo", false, "Africa/Malabo", Rdr.EUROPE ) );
		add( new CityListItem (  180, "Maputo", false, "Africa/Maputo", Rdr.EUROPE ) );
		add( new CityListItem (  181, "Maseru", false, "Africa/Maseru", Rdr.EUROPE ) );
		add( new CityListItem (  182, "Mbabane", false, "Africa/Mbabane", Rdr.EUROPE ) );
		add( new CityListItem (  183, "Mogadishu", false, "Africa/Mogadishu", Rdr.EUROPE ) );
		add( new CityListItem (  184, "Monrovia", false, "Africa/Monrovia", Rdr.EUROPE ) );
		add( new CityListItem (  185, "Nairobi", false, "Africa/Nairobi", Rdr.EUROPE ) );
		add( new CityListItem (  186, "N'Djamena", false, "Africa/Ndjamena", Rdr.EUROPE ) );
		add( new CityListItem (  187, "Niamey", false, "Africa/Niamey", Rdr.EUROPE ) );
		add( new CityListItem (  188, "Nouakchott", false, "Africa/Nouakchott", Rdr.EUROPE ) );
		add( new CityListItem (  189, "Ouagadougou", false, "Africa/Ouagadougou", Rdr.EUROPE ) );
		add( new CityListItem (  190, "S\u00c3\u00a3o Tom\u00c3\u00a9", false, "Africa/Sao_Tome", Rdr.EUROPE ) );
		add( new CityListItem (  191, "Timbuktu", false, "Africa/Timbuktu", Rdr.EUROPE ) );
		add( new CityListItem (  192, "Tripoli", false, "Africa/Tripoli", Rdr.EUROPE ) );
		add( new CityListItem (  193, "Tunis", false, "Africa/Tunis", Rdr.EUROPE ) );
		add( new CityListItem (  194, "Windhoek", false, "Africa/Windhoek", Rdr.EUROPE ) );
		// America group, ids 195 to 253. Most rows carry AMERICA, but some carry EUROPE, such as
		// Belem, Fortaleza, Grenada, Indiana and Recife.
		add( new CityListItem (  -1, "America", true, "", null ) );
		add( new CityListItem (  195, "Anchorage", false, "America/Anchorage", Rdr.AMERICA ) );
		add( new CityListItem (  196, "Aragua\u00c3\u00adna", false, "America/Araguaina", Rdr.AMERICA ) );
		add( new CityListItem (  197, "Asuncion", false, "America/Asuncion", Rdr.AMERICA ) );
		add( new CityListItem (  198, "Belem", false, "America/Belem", Rdr.EUROPE ) );
		add( new CityListItem (  199, "Boa Vista", false, "America/Boa_Vista", Rdr.AMERICA ) );
		add( new CityListItem (  200, "Bogota", false, "America/Bogota", Rdr.AMERICA ) );
		// The label Argentina is used twice, here and for the San_Juan zone further down, so label
		// text does not identify a row. The ids 201 and 244, or the two zone strings, tell them
		// apart.
		add( new CityListItem (  201, "Argentina", false, "America/Argentina/Buenos_Aires", Rdr.AMERICA ) );
		add( new CityListItem (  202, "Campo Grande", false, "America/Campo_Grande", Rdr.AMERICA ) );
		add( new CityListItem (  203, "Caracas", false, "America/Caracas", Rdr.AMERICA ) );
		add( new CityListItem (  204, "Cayenne", false, "America/Cayenne", Rdr.AMERICA ) );
		add( new CityListItem (  205, "Chicago", false, "America/Chicago", Rdr.AMERICA ) );
		add( new CityListItem (  206, "Cordoba", false, "America/Cordoba", Rdr.AMERICA ) );
		add( new CityListItem (  207, "Cuiab\u00c3\u00a1", false, "America/Cuiaba", Rdr.AMERICA ) );
		add( new CityListItem (  208, "Denver", false, "America/Denver", Rdr.AMERICA ) );
		add( new CityListItem (  209, "Detroit", false, "America/Detroit", Rdr.AMERICA ) );
		add( new CityListItem (  210, "El Salvador", false, "America/El_Salvador", Rdr.AMERICA ) );
		add( new CityListItem (  211, "Fort Wayne", false, "America/Fort_Wayne", Rdr.AMERICA ) );
		add( new CityListItem (  212, "Fortaleza", false, "America/Fortaleza", Rdr.EUROPE ) );
		add( new CityListItem (  213, "Grenada", false, "America/Grenada", Rdr.EUROPE ) );
		add( new CityListItem (  214, "Guatemala", false, "America/Guatemala", Rdr.AMERICA ) );
		add( new CityListItem (  215, "Havana", false, "America/Havana", Rdr.AMERICA ) );
		add( new CityListItem (  216, "Indianapolis", false, "America/Indianapolis", Rdr.AMERICA ) );
		add( new CityListItem (  217, "Juneau", false, "America/Juneau", Rdr.AMERICA ) );
		add( new CityListItem (  218, "La Paz", false, "America/La_Paz", Rdr.AMERICA ) );
		add( new CityListItem (  219, "Lima", false, "America/Lima", Rdr.AMERICA ) );
		add( new CityListItem (  220, "Los Angeles", false, "America/Los_Angeles", Rdr.AMERICA ) );
		add( new CityListItem (  221, "Macei\u00c3\u00b3", false, "America/Maceio", Rdr.EUROPE ) );
		add( new CityListItem (  222, "Managua", false, "America/Managua", Rdr.AMERICA ) );
		add( new CityListItem (  223, "Manaus", false, "America/Manaus", Rdr.AMERICA ) );
		add( new CityListItem (  224, "Marigot", false, "America/Marigot", Rdr.AMERICA ) );
		add( new CityListItem (  225, "Merida", false, "America/Merida", Rdr.AMERICA ) );
		add( new CityListItem (  226, "Mexico", false, "America/Mexico_City", Rdr.AMERICA ) );
		add( new CityListItem (  227, "Monterrey", false, "America/Monterrey", Rdr.AMERICA ) );
		add( new CityListItem (  228, "Montevideo", false, "America/Montevideo", Rdr.AMERICA ) );
		add( new CityListItem (  229, "Montreal", false, "America/Montreal", Rdr.AMERICA ) );
		add( new CityListItem (  230, "Mountain", false, "US/Mountain", Rdr.AMERICA ) );
		add( new CityListItem (  231, "Nassau", false, "America/Nassau", Rdr.AMERICA ) );
		add( new CityListItem (  232, "New York", false, "America/New_York", Rdr.AMERICA ) );
		add( new CityListItem (  233, "Island of Newfoundland", false, "Canada/Newfoundland", Rdr.AMERICA ) );
		add( new CityListItem (  234, "Nuuk", false, "America/Nuuk", Rdr.AMERICA ) );
		add( new CityListItem (  235, "Panama", false, "America/Panama", Rdr.AMERICA ) );
		add( new CityListItem (  236, "Paramaribo", false, "America/Paramaribo", Rdr.AMERICA ) );
		add( new CityListItem (  237, "Indiana", false, "America/Indiana/Petersburg", Rdr.EUROPE ) );
		add( new CityListItem (  238, "Phoenix", false, "America/Phoenix", Rdr.AMERICA ) );
		add( new CityListItem (  239, "Port of Spain", false, "America/Port_of_Spain", Rdr.AMERICA ) );
		add( new CityListItem (  240, "Porto Velho", false, "America/Porto_Velho", Rdr.AMERICA ) );
		add( new CityListItem (  241, "Recife", false, "America/Recife", Rdr.EUROPE ) );
		add( new CityListItem (  242, "Rio Branco", false, "America/Rio_Branco", Rdr.AMERICA ) );
		add( new CityListItem (  243, "Rosario", false, "America/Rosario", Rdr.AMERICA ) );
		add( new CityListItem (  244, "Argentina", false, "America/Argentina/San_Juan", Rdr.AMERICA ) );
		add( new CityListItem (  245, "Santo Domingo", false, "America/Santo_Domingo", Rdr.AMERICA ) );
		add( new CityListItem (  246, "S\u00c3\u00a3o Paulo", false, "America/Sao_Paulo", Rdr.AMERICA ) );
		add( new CityListItem (  247, "Saint Barth\u00c3\u00a9lemy", false, "America/St_Barthelemy", Rdr.AMERICA ) );
		add( new CityListItem (  248, "St. John's", false, "America/St_Johns", Rdr.AMERICA ) );
		add( new CityListItem (  249, "Saint Kitts", false, "America/St_Kitts", Rdr.AMERICA ) );
		add( new CityListItem (  250, "Tegucigalpa", false, "America/Tegucigalpa", Rdr.AMERICA ) );
		add( new CityListItem (  251, "Tijuana", false, "America/Tijuana", Rdr.AMERICA ) );
		add( new CityListItem (  252, "Vancouver", false, "America/Vancouver", Rdr.AMERICA ) );
		add( new CityListItem (  253, "Yellowknife", false, "America/Yellowknife", Rdr.AMERICA ) );
		// Antarctica group holds a single city, id 254. A header may be followed by only one row,
		// but no header in this table is followed directly by another header.
		add( new CityListItem (  -1, "Antarctica", true, "", null ) );
		add( new CityListItem (  254, "Macquarie Island", false, "Antarctica/Macquarie", Rdr.ASIA ) );
		// Australia group, ids 255 to 264; all of its rows carry ASIA except Northern Territory,
		// which carries EUROPE.
		add( new CityListItem (  -1, "Australia", true, "", null ) );
		add( new CityListItem (  255, "Adelaide", false, "Australia/Adelaide", Rdr.ASIA ) );
		add( new CityListItem (  256, "Brisbane", false, "Australia/Brisbane", Rdr.ASIA ) );
		add( new CityListItem (  257, "Canberra", false, "Australia/Canberra", Rdr.ASIA ) );
		add( new CityListItem (  258, "Darwin", false, "Australia/Darwin", Rdr.ASIA ) );
		add( new CityListItem (  259, "Hobart", false, "Australia/Hobart", Rdr.ASIA ) );
		add( new CityListItem (  260, "Lindeman", false, "Australia/Lindeman", Rdr.ASIA ) );
		add( new CityListItem (  261, "Melbourne", false, "Australia/Melbourne", Rdr.ASIA ) );
		add( new CityListItem (  262, "Northern Territory", false, "Australia/North", Rdr.EUROPE ) );
		add( new CityListItem (  263, "Perth", false, "Australia/Perth", Rdr.ASIA ) );
		add( new CityListItem (  264, "South Australia", false, "Australia/South", Rdr.ASIA ) );
		// Atlantic group closes the list; its rows carry EUROPE except Stanley, which carries
		// AMERICA.
		add( new CityListItem (  -1, "Atlantic", true, "", null ) );
		add( new CityListItem (  265, "Faroe Islands", false, "Atlantic/Faroe", Rdr.EUROPE ) );
		add( new CityListItem (  266, "Jan Mayen", false, "Atlantic/Jan_Mayen", Rdr.EUROPE ) );
		add( new CityListItem (  267, "Reykjavik", false, "Atlantic/Reykjavik", Rdr.EUROPE ) );
		add( new CityListItem (  268, "Saint Helena", false, "Atlantic/St_Helena", Rdr.EUROPE ) );
		// Last row, with the highest id, 269. A city appended after it keeps the ascending,
		// gap-free id run only if it takes 270. A city inserted mid-list would need every later id
		// shifted to keep that run.
		add( new CityListItem (  269, "Stanley", false, "Atlantic/Stanley", Rdr.AMERICA ) );
	}};

	/**
	 * Three-constant tag attached to every city row, with a fixed string id per constant. getRdr
	 * accepts only that id string, not the constant's name or ordinal: getRdr("2") returns ASIA,
	 * while getRdr("ASIA") returns null.
	 */
	public enum Rdr {

		/**
		 * The ids "1", "2" and "3" are distinct per constant, so getRdr finds at most one match. A
		 * constant added with a repeated id would make getRdr return whichever of the two is
		 * declared first.
		 */
		EUROPE( "1" ),
		ASIA( "2" ),
		AMERICA( "3" );

		/**
		 * Set only by the constructor in the shown code. It is package-private, so code in this
		 * package can also read it directly instead of through getId.
		 */
		String sId;

		/**
		 * An enum constructor runs once per constant during enum class initialization, so each id
		 * is fixed before any code can call getId.
		 */
		Rdr( String sId ) {
			this.sId = sId;
		}

		/**
		 * For example, ASIA.getId() gives "2", which getRdr("2") maps back to ASIA.
		 */
		public String getId( ) {
			return sId;
		}

		/**
		 * Reverse of getId: returns the constant whose id equals sId exactly, or null when none
		 * does. The match is exact text, so " 1" or "01" give null. A null sId also gives null
		 * without throwing, because the constant's id is the receiver and String.equals returns
		 * false for a null argument. Callers must check the result for null before using it.
		 */
		public static Rdr getRdr( String sId ) {

			// values() returns a fresh array on each call. With three constants the scan makes at
			// most three comparisons, and it stops at the first match in declaration order.
			for( Rdr single : Rdr.values() ) {

				if ( single.getId().equals( sId ) ) {
					return single;
				}
			}

			// Reached for any sId other than "1", "2" or "3", including null. The caller gets null
			// rather than an exception.
			return null;
		}
	}
}
