package util;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * 语言包: lang/sch, lang/tch and lang/eng in the jar
 */
public class LangPacks {

	private static Properties pack = new Properties();

	/**
	 * true picks the pack from the default locale, false the English pack.
	 */
	public static void setLang(boolean byLocale) {
		String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		String lang = "eng";
		if (byLocale && locale.matches("zh_(CN|SG)"))
			lang = "sch";
		else if (byLocale && locale.matches("zh_(TW|HK|MO)"))
			lang = "tch";
		Properties p = new Properties();
		try {
			p.load(new InputStreamReader(LangPacks.class.getResourceAsStream("/lang/" + lang + ".properties"),
					StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack = p;
	}

	/**
	 * The key's text in the chosen pack, or null where it has none.
	 */
	public static String getString(String key) {
		return pack.getProperty(key);
	}
}
