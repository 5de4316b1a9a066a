/*
 * Builds each skin's gamedescriptor.json in the build output. For each skin folder under
 * target/webapp/skins, it copies the project's default descriptor over that folder's descriptor.
 * It then overlays colors, properties and file entries from the skin's gamedescriptorvalues.json
 * in the source tree. Each matched file entry gains its available languages, image size or sound
 * duration. A lang map and a demo flag are added, and the result is written back over the copy.
 * execute must run the steps in order, because the overlay reads the descriptor file and skin list
 * that the first two steps set.
 */
package deep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;

@Mojo( name = "gamedescriptor")
public class GameDescriptorMojo extends AbstractMojo {

    @Parameter( defaultValue = "${project}", readonly = true, required = true )
    MavenProject project;

    @Parameter( defaultValue = "${project.build.directory}", readonly = true, required = true )
    private File target;

    /**
     * Candidate language codes. A localized file entry lists only those codes whose file exists in
     * the source tree.
     */
    @Parameter(readonly = true, required = false)
    private String[] langs = new String[] {"en-us"};

    /**
     * Directory names under target/webapp/skins, filled by findSkins and read by
     * overlayGameDescriptors.
     */
    List<String> skins;

    /**
     * Set by loadDefaultDescriptor before any skin is processed.
     */
    File defaultGameDescriptor;

    @Parameter( defaultValue = "true")
    boolean updateImageSize;

    @Parameter( defaultValue = "true")
    boolean updateAudioLength;

    @Parameter( defaultValue = "true")
    boolean updateLanguages;


    /**
     * Runs the three steps in order. Only the message of an Exception is kept in the
     * MojoExecutionException. The Errors thrown by updateDescriptorElement are not Exceptions, so
     * they pass this catch unwrapped.
     */
    @Override
    public void execute() throws MojoExecutionException {

        try {
            loadDefaultDescriptor();
            findSkins();
            overlayGameDescriptors();
        } catch (Exception ex) {
            throw new MojoExecutionException(ex.getMessage());
        }

    }

    private void loadDefaultDescriptor() throws Exception {
        defaultGameDescriptor = new File(project.getBasedir().getPath()+"/src/main/defaultgamedescriptor.json");
        if (!defaultGameDescriptor.exists()) throw new Exception("src/main/defaultgamedescriptor.json does not exist!");
    }

    private void findSkins() throws Exception {
        skins = new ArrayList<>();

        // listFiles returns null when the path is missing or is not a directory, which is the case
        // rejected below.
        File[] directories = new File(target.getPath()+"/webapp/skins").listFiles(File::isDirectory);
        if (directories == null) throw new Exception(target.getPath()+"/webapp/skins does not exist!");
        for (File f : directories) {
            System.out.println(f.getName());
            skins.add(f.getName()); // since dir name should match skinId
        }
    }

    private void overlayGameDescriptors() throws Exception {
        for (String skin : skins) {
            Path targetPath = Paths.get(target.getPath() + "/webapp/skins/"+skin+"/gamedescriptor.json");
            // Replaces the gamedescriptor.json that an earlier build left in the skin folder.
            Files.copy(defaultGameDescriptor.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);

            ObjectMapper srcMapper = new ObjectMapper();
            ObjectMapper destMapper = new ObjectMapper();
            // Overrides are read from the project's source tree, while the descriptor copy lives
            // under the build directory.
            ObjectNode src = (ObjectNode)srcMapper.readTree(new File(project.getBasedir().getPath()+"/src/main/webapp/skins/"+skin+"/gamedescriptorvalues.json"));
            // The tree is read from the fresh copy, so it always starts from the default values.
            ObjectNode dest = (ObjectNode)destMapper.readTree(targetPath.toFile());

            // Walks the colors the skin defines. Each one must also exist in the default
            // descriptor, because its node there is cast and written to.
            Iterator<String> colors = src.get("data").get("colors").fieldNames();
            while (colors.hasNext()) {
                String color = colors.next();
                JsonNode srcNode = src.get("data").get("colors").get(color);
                ObjectNode destNode = (ObjectNode)dest.get("data").get("colors").get(color);
                copyValue(srcNode, destNode, "value", color);
            }

            // Walks the default properties, so every default property must also appear in the
            // skin's values file.
            Iterator<String> properties = dest.get("data").get("properties").fieldNames(); // iterates the default properties
            while (properties.hasNext()) {
                String property = properties.next();
                JsonNode srcPropNode = src.get("data").get("properties").get(property);
                ObjectNode destPropNode = (ObjectNode)dest.get("data").get("properties").get(property);
                copyValue(srcPropNode, destPropNode, "value", property);
            }

            JsonNode destFiles = dest.get("files").get("skin");
            JsonNode srcFiles = src.get("files").get("skin");
            // Each default file entry must match a source entry by id, or the build stops. A
            // source entry without an id fails only if the scan reaches it before a match is
            // found.
            for (JsonNode file : destFiles) {
                String destId = file.get("id").asText();
                boolean found = false;
                for (JsonNode srcFile: srcFiles) {
                    if (!srcFile.has("id")) throw new Exception("'"+skin+"' contains file node that has no 'id' field.");
                    if (srcFile.get("id").asText().equals(destId)) {
                        found = true;
                        copyValue(srcFile, (ObjectNode)file, "src", "File '" + destId + "'");
                        // The removed flag is optional in the source, unlike src, which copyValue
                        // requires.
                        if (srcFile.has("removed"))
                            copyValue(srcFile, (ObjectNode)file, "removed", "File '" + destId + "'");
                        // Called after src and removed are copied, so the path check and the
                        // missing-file rule see the skin's values.
                        updateDescriptorElement(file, destMapper, skin);
                        break;
                    }
                }

                if (!found) {
                    throw new Exception("'"+skin+"' has no file node with an id of '"+destId+"'");
                }
            }

            // The loader node replaces any default loader as a whole, with no field-by-field
            // merge.
            if(src.get("files").has("loader")){
                ((ObjectNode)dest.get("files")).put("loader", src.get("files").get("loader"));
            }


            // Maps each language file name without its extension to its path relative to webapp.
            // For example, target/webapp/lang/fr-fr.json gives "fr-fr": "lang/fr-fr.json". The map
            // is rebuilt for every skin, and files starting with gamedescriptor_ are left out.
            ObjectNode langNode = destMapper.createObjectNode();
            File langDir = new File(target.getPath() + "/webapp/lang");
            File webappDir = new File(target.getPath() + "/webapp");
            File[] directoryListing = langDir.listFiles();
            if (directoryListing != null) {
                for (File child : directoryListing) {
                    if (!child.getName().startsWith("gamedescriptor_")) {
                        String langKey = FilenameUtils.removeExtension(child.getName());
                        String langPath = webappDir.toURI().relativize(child.toURI()).getPath();
                        langNode.put(langKey, langPath);
                    }
                }
            } else {
                System.out.println("No Lang Directory Found");
            }
            dest.put("lang", langNode);


            // Demo is flagged only if demo.json exists.
            dest.put("demo", new File(target.getPath() + "/webapp/demo/demo.json").exists());

            // Overwrites the copy made at the start of this loop pass.
            destMapper.writeValue(targetPath.toFile(), dest);
        }
    }

    /**
     * Copies one field by its JSON type. Values that are null, arrays, objects or numbers beyond
     * the int range that are not doubles match no branch, and the existing field is kept. A
     * missing field throws, naming the reference.
     */
    private void copyValue(JsonNode srcNode, ObjectNode destNode, String value, String reference) throws Exception {
        if (srcNode.has(value)) {
            // could be undefined when 'src' defines an optional value not defined in default
            if (srcNode.get(value).isInt()) {
                destNode.put(value, srcNode.get(value).asInt());
            }
            else if (srcNode.get(value).isDouble()) {
                destNode.put(value, srcNode.get(value).asDouble());
            }
            else if (srcNode.get(value).isTextual())
                destNode.put(value, srcNode.get(value).asText());
            else if (srcNode.get(value).isBoolean())
                destNode.put(value, srcNode.get(value).asBoolean());
        } else {
            throw new Exception("Error copying values from gamedescriptorvalues.json to gamedescriptor.json: "+reference+" has no field '"+value+"'");
        }
    }

    private void updateDescriptorElement(JsonNode element, ObjectMapper mapper, String skin) throws Exception {
        // Paths are resolved against the source webapp folder, not the build output.
        String webappFolder = project.getBasedir().getPath()+"/src/main/webapp/";
        String type = element.get("type").asText();
        String src = element.get("src").asText();

        System.out.println("Process: "+webappFolder+src+" > "+element.get("id").asText());

        // First we add langs list to any element with a localized src...
        if (updateLanguages && src.contains("{lang}")) {
            // For src "audio/{lang}/intro.mp3" and langs en-us and fr-fr, fr-fr is listed only if
            // src/main/webapp/audio/fr-fr/intro.mp3 exists. If no language has a file, an Error is
            // thrown.
            ArrayNode implementedLangs = mapper.createArrayNode();
            for (String lang : langs) {
                String path = webappFolder + src.replace("{lang}", lang).replace("{skinId}", skin);
                if (new File(path).exists()) implementedLangs.add(lang);
            }
            if (implementedLangs.size() <= 0)
                throw new Error("Found a localized node '" + element.get("id").asText() + "' but no localized files. Is this descriptor node actually needed?");
            ((ObjectNode) element).put("langs", implementedLangs);
        }

        // resolve the actual file path, natural or localized (en-us)
        String path = webappFolder + src.replace("{lang}", "en-us");
        // Size and duration are always measured on the en-us version of a localized file, whatever
        // langs were found.
        path = path.replace("{skinId}", skin);
        File f = new File(path);

        // Populate width and height for images if source file is available, otherwise ensure the file can be
        // omitted for this skin.
        if (f.exists()) {
            if (type.equals("image")) {
                if (updateImageSize) {
                    // ImageIO.read returns null when no installed reader handles the format.
                    BufferedImage img = ImageIO.read(f);
                    if (img == null) throw new Exception("Image '"+src+"' is in a format that can't be read.");
                    int width = img.getWidth();
                    int height = img.getHeight();

                    ((ObjectNode) element).put("width", width);
                    ((ObjectNode) element).put("height", height);
                }
            } else if (type.equals("sound")) {
                if (updateAudioLength) {
                    try {
                        AudioFile audioFile = AudioFileIO.read(f);
                        // The cast assumes an MP3 header. Any other audio type throws here, and
                        // the catch below only logs it, leaving duration unset.
                        double duration = ((MP3AudioHeader) audioFile.getAudioHeader()).getPreciseTrackLength();

                        // Rounds to one decimal, e.g. 3.14159 s becomes 3.1. No grouping and a '.'
                        // separator in every locale, so parseDouble reads it back.
                        DecimalFormat oneDecimalPlace = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                        ((ObjectNode) element).put("duration", Double.parseDouble(oneDecimalPlace.format(duration)));
                    } catch (Exception e) {
                        // A failed duration read stops neither the skin nor the build.
                        System.out.println("EXCEPTION: " + src + " --> " + e.getMessage());
                    }
                }
            }
        } else {
            // A missing file is allowed only when the node is hidden, removable and removed all at
            // once. A field the node lacks counts as false.
            boolean hidden = element.path("skill").asText().equals("hidden");
            boolean removable = element.path("removable").asBoolean();
            boolean removed = element.path("removed").asBoolean();
            if (!hidden || !removable || !removed) throw new Error("File '"+src+"' does not actually exist in '"+webappFolder+"'. Is this descriptor node actually needed?");
        }
        // Called after every field above is set, so the added fields are part of the sorted
        // element.
        JsonSorter.sort(element);
    }

}
