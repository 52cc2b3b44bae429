/*
 * Stand-in server routes: Maps: floor-plan tile packages.
 *   GET /maps/<map oid>.zip  -> the map's tile package (application/zip) | 404 no such map
 * A package is what MapInflateManager unpacks into <event assets>/map_tiles/<map oid>/<image updated at ms>/ and
 * FilesystemTileSource / CustomTileProvider read back: tiles100/<x>_<y>.png (full size), tiles50/... (half) and
 * tiles25/... (quarter), <tile>-px squares counted from the image's top left, enough to cover the image at each
 * scale. The maps that have packages (their size as in the event database's map_settings) are in map_tiles.json
 * beside this file; each tile is a solid-colour PNG, one colour per scale, made here on the first request.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class MapRoutes {
    /** Scales of a package: folder suffix (percent of full size). */
    private static final int[] SCALES = {100, 50, 25};

    private final JsonObject maps;
    private final Map<String, byte[]> packages = new HashMap<>();

    private MapRoutes() throws IOException {
        try (InputStream in = MapRoutes.class.getResourceAsStream("map_tiles.json")) {
            maps = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static void install(StandInServer server) {
        MapRoutes routes;
        try {
            routes = new MapRoutes();
        } catch (IOException e) {
            throw new IllegalStateException("map_tiles.json", e);
        }
        server.route("maps", routes::tilePackage);
    }

    /** GET /maps/<map oid>.zip */
    private StandInServer.Response tilePackage(StandInServer.Request request) throws IOException {
        if (!"GET".equals(request.method) || request.path.size() != 1 || !request.path.get(0).endsWith(".zip")) {
            return StandInServer.error(404, "no such map");
        }
        String oid = request.path.get(0).substring(0, request.path.get(0).length() - ".zip".length());
        JsonElement map = maps.get(oid);
        if (map == null || !map.isJsonObject()) {
            return StandInServer.error(404, "no such map");
        }
        byte[] body = packages.get(oid);
        if (body == null) {
            body = build(map.getAsJsonObject());
            packages.put(oid, body);
        }
        return new StandInServer.Response(200, "application/zip", body);
    }

    private static byte[] build(JsonObject map) throws IOException {
        int width = map.get("width").getAsInt();
        int height = map.get("height").getAsInt();
        int tile = map.get("tile").getAsInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < SCALES.length; i++) {
                int scale = SCALES[i];
                int columns = (int) Math.ceil(Math.ceil(width * scale / 100.0) / tile);
                int rows = (int) Math.ceil(Math.ceil(height * scale / 100.0) / tile);
                byte[] png = solidPng(tile, Integer.parseInt(map.get("colors").getAsJsonArray().get(i).getAsString().substring(1), 16));
                zip.putNextEntry(new ZipEntry("tiles" + scale + "/"));
                zip.closeEntry();
                for (int x = 0; x < columns; x++) {
                    for (int y = 0; y < rows; y++) {
                        zip.putNextEntry(new ZipEntry("tiles" + scale + "/" + x + "_" + y + ".png"));
                        zip.write(png);
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A size x size PNG of one RGB colour (8-bit truecolour, no filter). */
    static byte[] solidPng(int size, int rgb) throws IOException {
        byte[] row = new byte[1 + size * 3];
        for (int x = 0; x < size; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels, new Deflater(Deflater.BEST_COMPRESSION))) {
            for (int y = 0; y < size; y++) {
                deflate.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
