// Stand-in for the app's backend (index.php?c=..&a=..) and for the parcel tracking service api.ickd.cn,
// used only for runs and tests. All state lives in memory, seeded from stubs/seed.json; every answer is computed
// from that state and the request.
package net.talnoria.stub;

import java.security.SecureRandom;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * call(), track() and image() are synchronized on this object, and apart from the constructor the
 * private helpers are reached only from them, so the maps, clock and counter below are touched
 * only under that lock.
 */
final class Backend {
	/**
	 * Rows per page in page(); page 3 covers sorted rows 20 to 29.
	 */
	static final int PAGE_SIZE = 10;
	static final String NOT_LOGGED_IN = "请先登录";
	static final String NO_RECORD = "记录不存在";

	/**
	 * Table name to rows; rows are mutable JSONObjects edited in place, and lookups scan the list,
	 * so ids are row fields, not positions.
	 */
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	/**
	 * Keyed "company code|number"; each array is already sorted newest first.
	 */
	private final Map<String, JSONArray> traces = new HashMap<String, JSONArray>();
	/**
	 * Login token to user id; tokens are never removed, so every token issued stays valid, several
	 * per user.
	 */
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	/**
	 * Last issued createtime in unix seconds, raised to the newest seeded createtime so new rows
	 * sort after the seed.
	 */
	private long clock;
	/**
	 * Global upload counter that keeps avatar names unique even for repeat uploads by one user.
	 */
	private int imageCount;

	Backend(String seedText) throws JSONException {
		JSONObject seed = new JSONObject(seedText);
		String[] names = {"users", "universities", "companies", "deliveries", "delivery_addresses", "post_addresses",
				"posts", "advice"};
		for (String name : names) {
			List<JSONObject> rows = table(name);
			// A table absent from the seed stays empty.
			JSONArray array = seed.optJSONArray(name);
			for (int i = 0; array != null && i < array.length(); i++) {
				rows.add(array.getJSONObject(i));
			}
		}
		// Provinces are required (getJSONArray throws without them) and are flattened into a
		// cities table whose rows carry their province's name.
		JSONArray provinces = seed.getJSONArray("provinces");
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject province = provinces.getJSONObject(i);
			JSONArray cities = province.getJSONArray("cities");
			for (int j = 0; j < cities.length(); j++) {
				JSONObject city = cities.getJSONObject(j);
				table("cities").add(new JSONObject().put("id", city.getInt("id")).put("name", city.getString("name"))
						.put("provincename", province.getString("name")));
			}
		}
		JSONArray traceList = seed.optJSONArray("traces");
		for (int i = 0; traceList != null && i < traceList.length(); i++) {
			JSONObject trace = traceList.getJSONObject(i);
			List<JSONObject> lines = sorted(list(trace.getJSONArray("data")), "time");
			traces.put(trace.getString("com") + "|" + trace.getString("nu"), new JSONArray(lines));
		}
		// Every seeded delivery and post needs a numeric createtime string, or parseLong throws.
		for (String name : new String[] {"deliveries", "posts"}) {
			for (JSONObject row : table(name)) {
				clock = Math.max(clock, Long.parseLong(row.getString("createtime")));
			}
		}
		for (JSONObject post : table("posts")) {
			JSONObject company = find("companies", post.getInt("company"));
			// Seeded prices are replaced by the price computed from the company's rates and the
			// weight.
			post.put("price", price(company, post.getDouble("weight")));
			// Posts without a university take their owner's, or 0 when the owner has none.
			if (!post.has("university_id")) {
				post.put("university_id", find("users", post.getInt("uid")).optInt("university_id"));
			}
		}
	}

	/** The answer of index.php?c=C&a=A, or null for a call this stand-in does not know. */
	synchronized JSONObject call(String c, String a, Map<String, String> p, Map<String, byte[]> files)
			throws JSONException {
		String route = c + "/" + a;
		switch (route) {
		case "user/login": return login(p);
		case "user/getback": return getBack(p);
		// These routes need no token; every other known route passes the allow-list and token
		// check below.
		case "area/getcompany": return ok("获取成功", rows("companies", "id", "name", "code", "image"));
		case "area/getcity": return ok("获取成功", rows("cities", "id", "name"));
		case "area/getuniversity": return ok("获取成功", rows("universities", "id", "name"));
		case "area/getPrice": return getPrice(p);
		default: break;
		}
		if (!route.matches("user/(getbaseinfo|changepassword|changeimage|changename|changeuniversity)|advice/add"
				+ "|(deliveryaddress|postaddress)/(getlist|add|edit|delete)|post/(addnew|update|get|getlist|getpostlist"
				+ "|delete)|delivery/(getlist|delete)")) {
			// Unknown routes give null, not a failure answer.
			return null;
		}
		// A missing token becomes "", which is never issued, so it fails like an unknown one.
		Integer uid = tokens.get(str(p, "token"));
		if (uid == null || find("users", uid) == null) { return fail(NOT_LOGGED_IN); }
		JSONObject user = find("users", uid);
		switch (route) {
		case "user/getbaseinfo": {
			JSONObject university = find("universities", user.optInt("university_id"));
			return ok("获取成功", new JSONObject().put("id", uid).put("name", user.getString("name"))
					.put("phone", user.getString("phone")).put("image", user.optString("image"))
					.put("uid", user.optInt("university_id"))
					.put("uname", university == null ? "" : university.getString("name")));
		}
		case "user/changepassword":
			// The old password must match exactly; an empty new one is refused only after that.
			if (!user.getString("password").equals(str(p, "oldpassword"))) { return fail("原密码错误"); }
			if (str(p, "password").isEmpty()) { return fail("新密码不能为空"); }
			user.put("password", str(p, "password"));
			return ok("密码修改成功", null);
		case "user/changeimage": {
			byte[] image = files.get("image");
			if (image == null || image.length == 0) { return fail("请选择头像图片"); }
			// Example: the first upload since start, by user 3, is named avatar_3_1.png.
			String name = "avatar_" + uid + "_" + (++imageCount) + ".png";
			images.put(name, image);
			user.put("image", name);
			return ok("头像上传成功", new JSONObject().put("image", name));
		}
		case "user/changename":
			if (str(p, "name").isEmpty()) { return fail("姓名不能为空"); }
			user.put("name", str(p, "name"));
			return ok("姓名修改成功", null);
		case "user/changeuniversity": {
			JSONObject university = find("universities", num(str(p, "uid")));
			if (university == null) { return fail("学校不存在"); }
			user.put("university_id", university.getInt("id"));
			return ok("学校修改成功", null);
		}
		case "advice/add":
			if (str(p, "content").isEmpty()) { return fail("反馈内容不能为空"); }
			// Advice rows take the next free id and the ordered clock time.
			table("advice").add(new JSONObject().put("id", nextId("advice")).put("uid", uid)
					.put("content", str(p, "content")).put("createtime", now()));
			return ok("感谢您的反馈", null);
		case "deliveryaddress/getlist":
		case "postaddress/getlist": {
			// One branch serves both address kinds; only delivery rows get city and province names
			// through deliveryAddress().
			boolean delivery = c.equals("deliveryaddress");
			List<JSONObject> own = owned(delivery ? "delivery_addresses" : "post_addresses", uid);
			JSONArray result = new JSONArray();
			for (JSONObject row : page(own, p)) {
				result.put(delivery ? deliveryAddress(row) : new JSONObject().put("id", row.getInt("id")).put("uid", uid)
						.put("name", row.getString("name")).put("phone", row.getString("phone"))
						.put("address", row.getString("address")));
			}
			return ok("获取成功", result);
		}
		case "deliveryaddress/add":
		case "deliveryaddress/edit":
		case "postaddress/add":
		case "postaddress/edit":
			return saveAddress(c.equals("deliveryaddress") ? "delivery_addresses" : "post_addresses", a.equals("add"),
					uid, p);
		case "deliveryaddress/delete": return delete("delivery_addresses", uid, str(p, "id"));
		case "postaddress/delete": return delete("post_addresses", uid, str(p, "id"));
		case "post/addnew":
		case "post/update": return savePost(a.equals("addnew"), user, p);
		case "post/get": return getPost(uid, p);
		case "post/getlist":
		case "post/getpostlist": {
			boolean sent = a.equals("getpostlist");
			List<JSONObject> chosen = new ArrayList<JSONObject>();
			for (JSONObject post : owned("posts", uid)) {
				// Status 5 and above counts as sent: getpostlist returns those posts, getlist the
				// rest.
				if ((post.getInt("status") >= 5) == sent) { chosen.add(post); }
			}
			JSONArray result = new JSONArray();
			// Sorted newest first before paging, so page 1 holds the latest ten.
			for (JSONObject post : page(sorted(chosen, "createtime"), p)) {
				result.put(postRow(post));
			}
			return ok("获取成功", result);
		}
		case "post/delete": return delete("posts", uid, str(p, "id"));
		case "delivery/getlist": {
			JSONArray result = new JSONArray();
			for (JSONObject row : page(sorted(owned("deliveries", uid), "createtime"), p)) {
				result.put(new JSONObject().put("id", row.getInt("id")).put("message", row.getString("message"))
						.put("createtime", row.getString("createtime")));
			}
			return ok("获取成功", result);
		}
		case "delivery/delete": return delete("deliveries", uid, str(p, "id"));
		default: return null;
		}
	}

	/** The tracking service: GET /?id=..&secret=..&com=CODE&nu=NUMBER&encode=utf8. */
	synchronized JSONObject track(Map<String, String> p) throws JSONException {
		// Checks run in order with these codes: 4 missing id or secret (their values are not
		// checked), 1 empty number, 3 company code not in the companies table, 2 no stored trace,
		// 0 with the lines.
		if (str(p, "id").isEmpty() || str(p, "secret").isEmpty()) {
			return new JSONObject().put("errCode", 4).put("message", "缺少参数 id 或 secret");
		}
		if (str(p, "nu").isEmpty()) { return new JSONObject().put("errCode", 1).put("message", "快递单号不能为空"); }
		boolean known = false;
		for (JSONObject company : table("companies")) {
			known |= company.getString("code").equals(str(p, "com"));
		}
		if (!known) { return new JSONObject().put("errCode", 3).put("message", "不支持该快递公司"); }
		JSONArray data = traces.get(str(p, "com") + "|" + str(p, "nu"));
		if (data == null) { return new JSONObject().put("errCode", 2).put("message", "暂无该单号的物流信息"); }
		return new JSONObject().put("errCode", 0).put("message", "").put("data", new JSONArray(list(data)));
	}

	synchronized byte[] image(String name) {
		return images.get(name);
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		if (str(p, "phone").isEmpty()) { return fail("手机号不能为空"); }
		if (str(p, "password").isEmpty()) { return fail("密码不能为空"); }
		JSONObject user = where("users", "phone", str(p, "phone"));
		if (user == null) { return fail("该手机号未注册"); }
		if (!user.getString("password").equals(str(p, "password"))) { return fail("密码错误"); }
		// 16 random bytes give a 32-character lowercase hex token; masking with 0xff turns byte -1
		// into 255, so it prints as "ff".
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b & 0xff));
		}
		tokens.put(token.toString(), user.getInt("id"));
		return ok("登录成功", new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name"))
				.put("token", token.toString()).put("phone", user.getString("phone"))
				.put("image", user.optString("image")));
	}

	private JSONObject getBack(Map<String, String> p) throws JSONException {
		if (str(p, "phone").isEmpty()) { return fail("手机号不能为空"); }
		JSONObject user = where("users", "phone", str(p, "phone"));
		if (user == null) { return fail("该手机号未注册"); }
		// Six digits, zero-padded: a draw of 4207 gives "004207".
		String password = String.format("%06d", random.nextInt(1000000));
		user.put("password", password);
		// No SMS is sent; the new password is only printed to standard output.
		System.out.println("[stub SMS] to " + user.getString("phone") + " : 新密码 " + password);
		return ok("新密码已通过短信发送", null);
	}

	private JSONObject getPrice(Map<String, String> p) throws JSONException {
		JSONObject company = find("companies", num(str(p, "company_id")));
		if (company == null) { return fail("快递公司不存在"); }
		if (find("cities", num(str(p, "cityid"))) == null) { return fail("城市不存在"); }
		Double weight = weight(str(p, "weight"));
		if (weight == null) { return fail("重量不正确"); }
		return ok("获取成功", new JSONObject().put("price", price(company, weight)));
	}

	private JSONObject saveAddress(String tableName, boolean add, int uid, Map<String, String> p)
			throws JSONException {
		// Edits need a row of the same table owned by the caller; another user's id answers
		// NO_RECORD like a missing one.
		JSONObject row = add ? new JSONObject() : own(tableName, num(str(p, "id")), uid);
		if (row == null) { return fail(NO_RECORD); }
		// All fields are checked before any write, so a refused edit leaves the row unchanged; the
		// first empty field in name, phone, address order is reported.
		String[][] required = {{"name", "姓名不能为空"}, {"phone", "电话不能为空"}, {"address", "地址不能为空"}};
		for (String[] field : required) {
			if (str(p, field[0]).isEmpty()) { return fail(field[1]); }
		}
		boolean delivery = tableName.equals("delivery_addresses");
		// Only delivery addresses carry a city, and it must exist in the cities table.
		if (delivery && find("cities", num(str(p, "cityid"))) == null) { return fail("请选择城市"); }
		for (String[] field : required) {
			row.put(field[0], str(p, field[0]));
		}
		if (delivery) { row.put("cityid", num(str(p, "cityid"))); }
		// A new row gets id and owner last and joins the table only after every check passed.
		if (add) {
			row.put("id", nextId(tableName)).put("uid", uid);
			table(tableName).add(row);
		}
		return ok(add ? "添加成功" : "修改成功", new JSONObject().put("id", row.getInt("id")));
	}

	private JSONObject savePost(boolean add, JSONObject user, Map<String, String> p) throws JSONException {
		int uid = user.getInt("id");
		JSONObject post = add ? new JSONObject() : own("posts", num(str(p, "id")), uid);
		if (post == null) { return fail(NO_RECORD); }
		// Sent posts (status 5 or more) can no longer be changed.
		if (!add && post.getInt("status") >= 5) { return fail("该订单已寄出，不能修改"); }
		JSONObject postAddress = own("post_addresses", num(str(p, "post_address_id")), uid);
		JSONObject deliveryAddress = own("delivery_addresses", num(str(p, "delivery_address_id")), uid);
		JSONObject company = find("companies", num(str(p, "company")));
		Double weight = weight(str(p, "weight"));
		// All lookups run first; failures are then reported in this order, so a bad weight shows
		// only when both addresses and the company are valid.
		if (postAddress == null) { return fail("请选择寄件地址"); }
		if (deliveryAddress == null) { return fail("请选择收件地址"); }
		if (company == null) { return fail("请选择快递公司"); }
		if (weight == null) { return fail("重量不正确"); }
		post.put("post_address_id", postAddress.getInt("id")).put("delivery_address_id", deliveryAddress.getInt("id"))
				.put("company", company.getInt("id")).put("price", price(company, weight))
				.put("weight", weight == Math.rint(weight) ? (Object) weight.intValue() : (Object) weight);
		if (add) {
			// New posts start at status 1 with an empty "no".
			post.put("id", nextId("posts")).put("uid", uid).put("university_id", user.optInt("university_id"))
					.put("status", 1).put("no", "").put("createtime", now());
			table("posts").add(post);
		}
		return ok(add ? "下单成功" : "修改成功", new JSONObject().put("id", post.getInt("id"))
				.put("price", post.getDouble("price")));
	}

	private JSONObject getPost(int uid, Map<String, String> p) throws JSONException {
		JSONObject post = own("posts", num(str(p, "pid")), uid);
		if (post == null) { return fail(NO_RECORD); }
		// orEmpty lets posts whose address, city or company has been deleted still answer, with
		// empty strings in place of names.
		JSONObject da = orEmpty(find("delivery_addresses", post.getInt("delivery_address_id")));
		JSONObject pa = orEmpty(find("post_addresses", post.getInt("post_address_id")));
		JSONObject city = orEmpty(find("cities", da.optInt("cityid")));
		JSONObject company = orEmpty(find("companies", post.getInt("company")));
		return ok("获取成功", new JSONObject().put("id", post.getInt("id"))
				.put("daid", post.getInt("delivery_address_id")).put("daname", da.optString("name"))
				.put("daphone", da.optString("phone")).put("daaddress", da.optString("address"))
				.put("cityid", da.optInt("cityid")).put("cityname", city.optString("name"))
				.put("paid", post.getInt("post_address_id")).put("paname", pa.optString("name"))
				.put("paphone", pa.optString("phone")).put("company", post.getInt("company"))
				.put("cname", company.optString("name")).put("weight", post.get("weight"))
				.put("price", post.getDouble("price")).put("status", post.getInt("status"))
				.put("no", post.optString("no")).put("createtime", post.getString("createtime")));
	}

	private JSONObject postRow(JSONObject post) throws JSONException {
		JSONObject company = orEmpty(find("companies", post.getInt("company")));
		return new JSONObject().put("id", post.getInt("id")).put("university_id", post.optInt("university_id"))
				.put("companyname", company.optString("name")).put("image", company.optString("image"))
				.put("no", post.optString("no")).put("status", post.getInt("status"))
				.put("createtime", post.getString("createtime")).put("daid", post.getInt("delivery_address_id"))
				.put("paid", post.getInt("post_address_id"))
				.put("paname", orEmpty(find("post_addresses", post.getInt("post_address_id"))).optString("name"))
				.put("daname", orEmpty(find("delivery_addresses", post.getInt("delivery_address_id"))).optString("name"))
				.put("price", post.getDouble("price"));
	}

	private JSONObject deliveryAddress(JSONObject row) throws JSONException {
		JSONObject city = orEmpty(find("cities", row.getInt("cityid")));
		return new JSONObject().put("id", row.getInt("id")).put("cityid", row.getInt("cityid"))
				.put("name", row.getString("name")).put("phone", row.getString("phone"))
				.put("address", row.getString("address")).put("cityname", city.optString("name"))
				.put("provincename", city.optString("provincename"));
	}

	/** Deletes the user's own rows named by "3,5"; nothing is deleted if one of them is not the user's. */
	private JSONObject delete(String tableName, int uid, String ids) throws JSONException {
		List<JSONObject> doomed = new ArrayList<JSONObject>();
		for (String id : ids.split(",")) {
			// Blank pieces are skipped: ",3,,5" deletes rows 3 and 5, and a repeated id still
			// deletes one row.
			if (id.trim().isEmpty()) { continue; }
			JSONObject row = own(tableName, num(id.trim()), uid);
			if (row == null) { return fail(NO_RECORD); }
			doomed.add(row);
		}
		// An id string of only commas or blanks is refused rather than treated as success.
		if (doomed.isEmpty()) { return fail("请选择要删除的记录"); }
		table(tableName).removeAll(doomed);
		return ok("删除成功", null);
	}

	private double price(JSONObject company, double weight) {
		// Each started kilo counts, at least one: with first_kg 10 and extra_kg 2, weight 2.3
		// gives 3 kilos and 10 + 2 × 2 = 14; missing rates count as 0.
		double kilos = Math.max(1, Math.ceil(weight));
		double price = company.optDouble("first_kg", 0) + company.optDouble("extra_kg", 0) * (kilos - 1);
		// Rounded to cents.
		return Math.round(price * 100) / 100.0;
	}

	private static Double weight(String text) {
		try {
			double w = Double.parseDouble(text);
			// Only 0 < w ≤ 1000 passes; "NaN" parses but fails both comparisons, and "Infinity"
			// exceeds 1000, so both give null.
			return w > 0 && w <= 1000 ? w : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private String now() {
		// Strictly increasing: two rows in the same second still get distinct, ordered times, and
		// a clock behind the seed cannot go backwards.
		clock = Math.max(clock + 1, System.currentTimeMillis() / 1000);
		return Long.toString(clock);
	}

	private List<JSONObject> table(String name) {
		// Unknown names create an empty table on first use.
		return tables.computeIfAbsent(name, k -> new ArrayList<JSONObject>());
	}

	private JSONObject find(String tableName, int id) {
		// Ids are compared as strings via optString, so an int 3 and a string "3" both match.
		return where(tableName, "id", Integer.toString(id));
	}

	private JSONObject where(String tableName, String field, String value) {
		for (JSONObject row : table(tableName)) {
			// First match wins, so with duplicate phones login sees only the earliest row.
			if (row.optString(field).equals(value)) { return row; }
		}
		return null;
	}

	private JSONObject own(String tableName, int id, int uid) {
		JSONObject row = find(tableName, id);
		// A row without uid reads as -1 and matches only uid -1.
		return row != null && row.optInt("uid", -1) == uid ? row : null;
	}

	private List<JSONObject> owned(String tableName, int uid) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : table(tableName)) {
			if (row.optInt("uid", -1) == uid) { rows.add(row); }
		}
		return rows;
	}

	private int nextId(String tableName) {
		// One past the highest id, 1 for an empty table; deleting the top row lets its id be
		// issued again.
		int max = 0;
		for (JSONObject row : table(tableName)) {
			max = Math.max(max, row.optInt("id"));
		}
		return max + 1;
	}

	private JSONArray rows(String tableName, String... fields) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject row : table(tableName)) {
			JSONObject out = new JSONObject();
			for (String field : fields) {
				// Missing fields answer as empty strings rather than being left out.
				out.put(field, row.opt(field) == null ? "" : row.opt(field));
			}
			result.put(out);
		}
		return result;
	}

	/** Newest first by the given field (unix seconds or "yyyy-MM-dd HH:mm:ss"), then by id. */
	private static List<JSONObject> sorted(List<JSONObject> rows, final String field) {
		List<JSONObject> copy = new ArrayList<JSONObject>(rows);
		Collections.sort(copy, (x, y) -> {
			String a = x.optString(field), b = y.optString(field);
			// Longer strings count as newer, so unix seconds compare numerically ("1700000000"
			// before "999999999"); equal-length timestamps compare as text. Ties go to the higher
			// id.
			int byField = a.length() != b.length() ? b.length() - a.length() : b.compareTo(a);
			return byField != 0 ? byField : y.optInt("id") - x.optInt("id");
		});
		return copy;
	}

	private static List<JSONObject> page(List<JSONObject> rows, Map<String, String> p) {
		// Missing, bad or non-positive page numbers all mean page 1; a page past the end gives an
		// empty list.
		int page = Math.max(1, num(str(p, "page")));
		int from = (page - 1) * PAGE_SIZE;
		return from >= rows.size() ? new ArrayList<JSONObject>()
				: rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			rows.add(array.getJSONObject(i));
		}
		return rows;
	}

	private static JSONObject orEmpty(JSONObject row) {
		return row == null ? new JSONObject() : row;
	}

	private static String str(Map<String, String> p, String key) {
		String value = p.get(key);
		// Missing keys read as "", and values are trimmed.
		return value == null ? "" : value.trim();
	}

	private static int num(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			// Unparseable text gives -1, which then takes part in id lookups like any number.
			return -1;
		}
	}

	private static JSONObject ok(String message, Object result) throws JSONException {
		JSONObject answer = new JSONObject().put("success", 1).put("message", message);
		// Success answers carry "result" only when there is one.
		return result == null ? answer : answer.put("result", result);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("success", 0).put("message", message);
	}
}
