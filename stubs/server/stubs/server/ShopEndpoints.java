/*
 * Stand-in for the shopping server that com.seldeto.shoppinglib's ShopApi talks to (under /shop/ of the stand-in
 * server, the setting shop.url): a small catalogue from shop-data.json (three category levels, products with
 * variants and filter options), the cart of each user in memory with its totals worked out, orders and
 * addresses from the data file, and a plain placeholder PNG for every image.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Serves the /shop/ routes from a catalogue that register() reads once from shop-data.json.
 * handle() dispatches on the path after /shop/. Image/ paths get a generated PNG, and every other
 * request has its JSON body parsed. It then picks the cart kept under the body's userID, so
 * requests that carry no userID share the cart stored under "". Listing, description and filter
 * requests read the catalogue. AddToCart, UpdateCartQuantity and RemoveFromCart change the
 * in-memory CartLine lists. handle() is synchronized because those carts and nextLineId are shared
 * across requests. Prices come from price(), which takes a percentage or a flat discount off the
 * MRP and rounds to cents, and cart totals are worked out again on each call to cart().
 */
public final class ShopEndpoints {
    private static final Gson GSON = new Gson();

    static class Catalogue {
        List<Object> menu, orders, addresses;
        List<Filter> filters;
        List<Brand> brands;
        List<Item> products;
    }

    static class Filter {
        int filterID;
        String filterName;
        LinkedHashMap<Integer, String> options;
    }

    static class Brand {
        int brandId;
        String brandName;
    }

    static class Item {
        int productID, brandId, categoryID, subCategoryID, subCategoryIDLvl2;
        String productName, discription, specification;
        boolean isDiscountType, trending, newArrival;
        double discount, shippingCharges;
        List<String> files;
        List<Variant> variants;
    }

    static class Variant {
        int productDetailID, quantity;
        double mrp;
        List<Integer> options;
    }

    static class CartLine {
        int id, quantity;
        Item item;
        Variant variant;
    }

    private final Catalogue catalogue;
    private final Map<String, List<CartLine>> carts = new HashMap<>();
    private int nextLineId = 1;

    ShopEndpoints(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    public static void register(StubServer server) throws IOException {
        try (Reader in = Files.newBufferedReader(StubServer.dataFile("shop-data.json"), StandardCharsets.UTF_8)) {
            ShopEndpoints shop = new ShopEndpoints(GSON.fromJson(in, Catalogue.class));
            server.route("/shop/", shop::handle);
        }
    }

    synchronized StubServer.Response handle(StubServer.Request request) throws IOException {
        String path = request.path.substring("/shop/".length());
        if (path.startsWith("Image/")) {
            return image(path);
        }
        JsonObject body = request.body.length == 0 ? new JsonObject() : new JsonParser().parse(request.text()).getAsJsonObject();
        List<CartLine> cart = carts.computeIfAbsent(text(body, "userID"), user -> new ArrayList<>());
        switch (path) {
            case "GetShoppingMenu":
                return ok(map("statuscode", 1, "getShoppingMenu", catalogue.menu));
            case "GetTrendingProducts":
            case "GetNewArrivalProducts":
                List<Object> marked = new ArrayList<>();
                for (Item item : catalogue.products) {
                    if (path.equals("GetTrendingProducts") ? item.trending : item.newArrival)
                        marked.add(summary(item));
                }
                return ok(map("statuscode", 1, "products", marked));
            case "GetProductList":
                return productList(body);
            case "GetProductDescription":
                return description(body);
            case "GetAllFilters":
                return filters(body);
            case "AddToCart":
                return addToCart(body, cart);
            case "UpdateCartQuantity":
            case "RemoveFromCart":
                return changeCart(body, cart, path.equals("RemoveFromCart"));
            case "GetCartDetail":
                return ok(cart(cart));
            case "GetOrderList":
                return ok(map("statuscode", 1, "orders", catalogue.orders));
            case "GetAddressList":
                return ok(map("statuscode", 1, "addresses", catalogue.addresses));
            default:
                return refuse(404, "no such end point: " + path);
        }
    }

    /** Products of a category, sub-category and level-2 sub-category (0: any), named like searchText, that pass the filters. */
    private StubServer.Response productList(JsonObject body) {
        Map<String, Set<Integer>> groups = new HashMap<>();
        for (JsonElement key : body.has("filters") ? body.getAsJsonArray("filters") : new com.google.gson.JsonArray()) {
            String[] parts = key.getAsString().split("_");
            groups.computeIfAbsent(parts[0], group -> new HashSet<>()).add(Integer.parseInt(parts[1]));
        }
        String search = text(body, "searchText").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Item item : inScope(body)) {
            boolean passes = item.productName.toLowerCase(Locale.ROOT).contains(search);
            for (Map.Entry<String, Set<Integer>> group : groups.entrySet()) {
                passes &= group.getKey().equals("Brand") ? group.getValue().contains(item.brandId) : hasAnyOption(item, group.getValue());
            }
            if (passes)
                found.add(summary(item));
        }
        return ok(map("statuscode", 1, "products", found));
    }

    /** One variant of a product: the one asked for, or the one with the chosen options (the first one most of all). */
    private StubServer.Response description(JsonObject body) {
        Item item = item(number(body, "productID"));
        Variant variant = item == null ? null : variant(item, number(body, "productDetailID"));
        if (item != null && body.has("filters") && body.getAsJsonArray("filters").size() > 0) {
            variant = null;
            int best = -1;
            List<Integer> chosen = new ArrayList<>();
            for (JsonElement key : body.getAsJsonArray("filters"))
                chosen.add(Integer.parseInt(key.getAsString().split("_")[1]));
            for (Variant candidate : item.variants) {
                int matches = 0;
                for (int option : chosen)
                    matches += candidate.options.contains(option) ? 1 : 0;
                if (candidate.options.contains(chosen.get(0)) && matches > best) {
                    variant = candidate;
                    best = matches;
                }
            }
        }
        if (variant == null)
            return refuse(404, "no such product");
        List<String> files = new ArrayList<>();
        for (String file : item.files)
            files.add(item.productID + "/" + file);
        Map<String, Object> detail = summary(item, variant);
        detail.putAll(map("quantity", variant.quantity, "shippingCharges", item.shippingCharges, "files", files,
                "discription", item.discription, "specification", item.specification,
                "filterDetail", filterDetails(List.of(item), variant)));
        return ok(detail);
    }

    /** The filter groups and brands of the products in a category, sub-category and level-2 sub-category. */
    private StubServer.Response filters(JsonObject body) {
        List<Item> items = inScope(body);
        List<Object> brands = new ArrayList<>();
        for (Brand brand : catalogue.brands) {
            if (items.stream().anyMatch(item -> item.brandId == brand.brandId))
                brands.add(brand);
        }
        return ok(map("statuscode", 1, "filters", filterDetails(items, null), "brands", brands));
    }

    private StubServer.Response addToCart(JsonObject body, List<CartLine> cart) {
        Item item = item(number(body, "productID"));
        Variant variant = item == null ? null : variant(item, number(body, "productDetailID"));
        if (variant == null)
            return refuse(404, "no such product");
        CartLine line = cart.stream().filter(l -> l.variant == variant).findFirst().orElse(null);
        int quantity = number(body, "quantity") + (line == null ? 0 : line.quantity);
        if (quantity > variant.quantity)
            return refuse(409, "Out of stock");
        if (line == null) {
            line = new CartLine();
            line.id = nextLineId++;
            line.item = item;
            line.variant = variant;
            cart.add(line);
        }
        line.quantity = quantity;
        return ok(map("statuscode", 1, "totalItem", cart.stream().mapToInt(l -> l.quantity).sum()));
    }

    private StubServer.Response changeCart(JsonObject body, List<CartLine> cart, boolean remove) {
        int id = number(body, "id");
        CartLine line = cart.stream().filter(l -> l.id == id).findFirst().orElse(null);
        if (line == null)
            return refuse(404, "no such cart line");
        int quantity = number(body, "quantity");
        if (remove) {
            cart.remove(line);
        } else if (quantity < 1 || quantity > line.variant.quantity) {
            return refuse(409, "Out of stock");
        } else {
            line.quantity = quantity;
        }
        return ok(cart(cart));
    }

    /** The cart with its totals: units, what the items cost, shipping once a product, and what is saved on the MRP. */
    private Map<String, Object> cart(List<CartLine> cart) {
        List<Object> lines = new ArrayList<>();
        int units = 0;
        double cost = 0, shipping = 0, saving = 0;
        Set<Item> shipped = new HashSet<>();
        for (CartLine line : cart) {
            Map<String, Object> json = summary(line.item, line.variant);
            json.putAll(map("id", line.id, "quantity", line.quantity));
            lines.add(json);
            units += line.quantity;
            cost += price(line.item, line.variant) * line.quantity;
            saving += (line.variant.mrp - price(line.item, line.variant)) * line.quantity;
            if (shipped.add(line.item))
                shipping += line.item.shippingCharges;
        }
        return map("statuscode", 1, "cartDetail", lines, "quantity", units, "totalCost", round(cost),
                "shippingCharge", shipping, "totalDiscount", round(saving));
    }

    /** Per filter group that the items' variants use, its options in use, those of the given variant selected. */
    private List<Object> filterDetails(List<Item> items, Variant selected) {
        List<Object> details = new ArrayList<>();
        for (Filter filter : catalogue.filters) {
            List<Object> options = new ArrayList<>();
            for (Map.Entry<Integer, String> option : filter.options.entrySet()) {
                if (items.stream().anyMatch(item -> hasAnyOption(item, Set.of(option.getKey()))))
                    options.add(map("filterOptionID", option.getKey(), "id", option.getKey(), "option", option.getValue(),
                            "filterID", filter.filterID, "isActive", true,
                            "isSelected", selected != null && selected.options.contains(option.getKey())));
            }
            if (!options.isEmpty())
                details.add(map("filterID", filter.filterID, "filterName", filter.filterName, "filterOption", options));
        }
        return details;
    }

    private List<Item> inScope(JsonObject body) {
        int category = number(body, "categoryID"), sub = number(body, "subCategoryID"), sub2 = number(body, "subCategoryIDLvl2");
        List<Item> items = new ArrayList<>();
        for (Item item : catalogue.products) {
            if ((category == 0 || item.categoryID == category) && (sub == 0 || item.subCategoryID == sub)
                    && (sub2 == 0 || item.subCategoryIDLvl2 == sub2))
                items.add(item);
        }
        return items;
    }

    private static boolean hasAnyOption(Item item, Set<Integer> options) {
        return item.variants.stream().anyMatch(variant -> variant.options.stream().anyMatch(options::contains));
    }

    private Item item(int productID) {
        return catalogue.products.stream().filter(item -> item.productID == productID).findFirst().orElse(null);
    }

    private static Variant variant(Item item, int productDetailID) {
        return item.variants.stream().filter(v -> v.productDetailID == productDetailID).findFirst().orElse(null);
    }

    private static double price(Item item, Variant variant) {
        return round(item.isDiscountType ? variant.mrp * (100 - item.discount) / 100 : variant.mrp - item.discount);
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** A product as lists show it: its first variant. */
    private static Map<String, Object> summary(Item item) {
        return summary(item, item.variants.get(0));
    }

    private static Map<String, Object> summary(Item item, Variant variant) {
        return map("productID", item.productID, "productDetailID", variant.productDetailID, "productName", item.productName,
                "sellingPrice", price(item, variant), "mrp", variant.mrp, "isDiscountType", item.isDiscountType,
                "discount", item.discount, "imgUrl", item.files.get(0));
    }

    /** A plain placeholder: a square in a colour of its own for each image path. */
    private static StubServer.Response image(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 96; x++)
                image.setRGB(x, y, x < 8 || y < 8 || x > 87 || y > 87 ? 0xFFFFFF : color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new StubServer.Response(200, "image/png", png.toByteArray());
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static int number(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsInt() : 0;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static StubServer.Response ok(Object json) {
        return StubServer.Response.json(200, GSON.toJson(json));
    }

    private static StubServer.Response refuse(int status, String message) {
        return StubServer.Response.json(status, GSON.toJson(map("statuscode", 0, "message", message)));
    }
}
