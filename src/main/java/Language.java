/*
 * Loads the UI text for one language into the shared strings array. The language index picks a
 * bundled resource, which is read through Hulk.midlet, so Hulk.startApp must have run first. Each
 * of the 191 entries is read as a length-prefixed UTF string and uppercased, except indices 32,
 * 58, 59 and 188.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Language{
    public static String[] strings = new String[191];
    /**
     * Positions match the language indices 0 to 5 in loadLanguage's switch.
     */
    public static String[] languageNames = {"English ", "Français", "Deutsch", "Italiano", "Español", "Cesky"};
    public static String[] selectLabels = {"Select", "Sélect.", "Auswa.", "Selez.", "Selec.", "Vybrat"};
    public static String[] exitLabels = {"Exit", "Quitt.", "Verl.", "Uscire", "Salir", "Konec"};

    public static final void loadLanguage(int n){
        InputStream inputStream = null;
        String s = "/lang.txt";
        // Any index outside 0 to 5 keeps the "/lang.txt" path.
        switch(n){
            case 0:
                s = "/EnglishFull_utf.txt";
                break;
            case 1:
                s = "/FrenchFull_utf.txt";
                break;
            case 2:
                s = "/GermanFull_utf.txt";
                break;
            case 3:
                s = "/ItalianFull_utf.txt";
                break;
            case 4:
                s = "/SpanishFull_utf.txt";
                break;
            case 5:
                s = "/CzechFull_utf.txt";
        }
        try{
            DataInputStream dataInputStream = new DataInputStream(inputStream = Hulk.midlet.getClass().getResourceAsStream(s));
            for(int i = 0; i < 191; ++i){
                Language.strings[i] = dataInputStream.readUTF();
                // These four entries keep the case they have in the file.
                if((i != 59) && (i != 58) && (i != 32) && (i != 188)){
                    Language.strings[i] = Language.strings[i].toUpperCase();
                }
            }
            System.gc();
            inputStream.close();
            System.gc();
            return;
        }catch(Exception exception){
            System.out.println("Error loading language: " + exception.toString());
            return;
        }
    }
    
}
