import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Build step: writes the readable files of src/main/text in the binary form the game reads.
 * A language file holds one entry a line ("\n" stands for a line break) and becomes one writeUTF
 * entry a line, as Language.loadLanguage reads it. levels.txt holds whole numbers ("#" starts a
 * comment, "@N" moves on to index N) and becomes levels.dat: the count, then each as an int.
 */
public final class Pack {
   public static void main(String[] args) throws Exception {
      File out = new File(args[1]);
      out.mkdirs();
      for (File in : new File(args[0]).listFiles()) {
         List<String> lines = Files.readAllLines(in.toPath(), StandardCharsets.UTF_8);
         if (in.getName().equals("levels.txt")) {
            int[] data = new int[8192];
            int at = 0, size = 0;
            for (String line : lines) {
               for (String word : line.replaceAll("#.*", "").trim().split("\\s+")) {
                  if (word.isEmpty()) continue;
                  if (word.startsWith("@")) at = Integer.parseInt(word.substring(1));
                  else data[at++] = Integer.parseInt(word);
                  size = Math.max(size, at);
               }
            }
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, "levels.dat")))) {
               dos.writeInt(size);
               for (int i = 0; i < size; i++) dos.writeInt(data[i]);
            }
         } else {
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, in.getName())))) {
               for (String line : lines) dos.writeUTF(line.replace("\\n", "\n"));
            }
         }
      }
   }
}
