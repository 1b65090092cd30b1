/*
 * Robolectric tests that pin down how replies from the server become app objects.
 * XMLParser.parseXml maps XML to the inquiry, chat, quotation, answer and upload entities,
 * JsonUtils turns JSON into maps and lists, and DataParser reads the update reply. Smaller cases
 * cover BitmapUtil.thumbUrl, NumberFormat money text and the application's Gson date handling.
 * Every XML case goes through the helpers at the bottom, which build a fresh pull parser or a
 * UTF-8 stream from a literal string.
 */
package com.dorrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Xml;

import com.dorrerel.model.AnswerEntity;
import com.dorrerel.model.AnswerItem;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.ChatMessageEntity;
import com.dorrerel.model.Message;
import com.dorrerel.model.OfferpriceEntity;
import com.dorrerel.model.PostSendFileEntity;
import com.dorrerel.model.ShowAskPriceEntity;
import com.dorrerel.model.UpdateCheckEntity;
import com.dorrerel.utils.BitmapUtil;
import com.dorrerel.utils.DataParser;
import com.dorrerel.utils.JsonUtils;
import com.dorrerel.utils.NumberFormat;
import com.dorrerel.utils.XMLParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Robolectric runner supplies working Android framework classes, such as the android.util.Xml
 * that parser() calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

	// Inquiry list: empty texts and ids, "null" picture, empty supplier count and time, empty ret.
	@Test
	public void askPriceList() throws Exception {
		// The first row has an empty askuserid and totalsuppliers and a file_url of "null". The
		// second row has an empty time attribute and empty text, so one reply exercises each
		// empty-value rule.
		ShowAskPriceEntity e = parse("<root ret='1'><totalpage>3</totalpage><r id='7'><ask time='2015-06-01 10:00'><text>螺丝</text>"
				+ "<file_url>null</file_url></ask><askuserid></askuserid><asknick>甲</asknick><askphoto>h.jpg</askphoto>"
				+ "<totalsuppliers></totalsuppliers></r><r id='8'><ask time=''><text></text><file_url>http://h/p1.jpg</file_url></ask>"
				+ "<askuserid>12</askuserid><totalsuppliers>2</totalsuppliers></r></root>", ShowAskPriceEntity.class);
		assertEquals("1", e.getmRet());
		assertEquals(3, e.getTotalPage());
		AskPriceItem a = e.getList().get(0), b = e.getList().get(1);
		assertEquals(7, a.getId());
		assertEquals("2015-06-01 10:00", a.getTime());
		assertEquals("螺丝", a.getQuestionText());
		assertEquals("", a.getQuestionImg());
		assertEquals(0, a.getUserId());
		assertEquals("甲", a.getNick());
		assertEquals("h.jpg", a.getHead());
		assertEquals(0, a.getAnswerNum());
		// An empty time attribute reads as null, while an empty text element reads as "", so the
		// two cases differ.
		assertNull(b.getTime());
		assertEquals("", b.getQuestionText());
		assertEquals("http://h/p1.jpg", b.getQuestionImg());
		assertEquals(12, b.getUserId());
		assertEquals(2, b.getAnswerNum());
		// A ret of "0" still yields an entity, carrying the mes text and an empty list rather than
		// null.
		ShowAskPriceEntity none = parse("<root ret='0'><mes>dataempty</mes></root>", ShowAskPriceEntity.class);
		assertEquals("dataempty", none.getErrorMsg());
		assertTrue(none.getList().isEmpty());
		// An empty ret attribute becomes "-1", and the rows are still read.
		ShowAskPriceEntity noRet = parse("<root ret=''><r id='9'><ask time='t'><text>x</text></ask></r></root>", ShowAskPriceEntity.class);
		assertEquals("-1", noRet.getmRet());
		assertEquals(9, noRet.getList().get(0).getId());
	}

	// Chat: parseXml puts questions on side 1 and answers on 0; order flag only for "1"; every photo kept.
	@Test
	public void chatMessages() throws Exception {
		// Row 3 holds both ask and ans. Its time (t4) and side (0) come from the later ans, so the
		// last marker seen sets both values.
		ChatMessageEntity e = parse("<root ret='1'><r id='1'><ask time='t1'/><text>多少钱</text><file_url>u1</file_url>"
				+ "<file_url>u2</file_url></r><r id='2'><ans time='t2'/><text>{\"order_sn\":\"5\"}</text><is_order>1</is_order></r>"
				+ "<r id='3'><ask time='t3'/><ans time='t4'/><text>好</text><is_order>0</is_order></r></root>", ChatMessageEntity.class);
		List<Message> l = e.getList();
		assertEquals("1", e.getmRet());
		assertEquals(1, l.get(0).getType());
		assertEquals("多少钱", l.get(0).getContent());
		// Repeated file_url elements are all collected, in document order.
		assertEquals(Arrays.asList("u1", "u2"), l.get(0).getPhotos());
		assertFalse(l.get(0).isOrder());
		assertEquals(0, l.get(1).getType());
		// The order flag comes from is_order "1". Row 1 has no is_order and row 3 has "0", and
		// both give false.
		assertTrue(l.get(1).isOrder());
		assertEquals("t4", l.get(2).getTime());
		assertEquals(0, l.get(2).getType());
		assertFalse(l.get(2).isOrder());
	}

	// My quotations: text and picture go to the answer inside "ans", else to the question; last "ans" kept.
	@Test
	public void offerPriceList() throws Exception {
		// Row 5 has two ans elements, an inquirynick inside an ans, and a text and inquiryid after
		// the last ans. These check which element each value lands in.
		OfferpriceEntity e = parse("<root ret='1'><totalpage>1</totalpage><r id='4'><ask time='t1'><text>问</text><file_url>q.jpg</file_url>"
				+ "</ask><inquiryphoto>null</inquiryphoto><inquirynick>乙</inquirynick><inquiryid></inquiryid><ans time='t2'><text>答</text>"
				+ "<file_url>a.jpg</file_url></ans></r><r id='5'><ask time='t3'><text>旧</text></ask><ans time='t4'><text>第一</text>"
				+ "<inquirynick>卖家</inquirynick><inquiryid>9</inquiryid></ans><ans time=''><text>第二</text></ans><text>追问</text>"
				+ "<inquiryid>6</inquiryid></r></root>", OfferpriceEntity.class);
		AskPriceItem a = e.getList().get(0), b = e.getList().get(1);
		assertEquals("问", a.getQuestionText());
		assertEquals("q.jpg", a.getQuestionImg());
		// An inquiryphoto of "null" becomes an empty head, and an empty inquiryid becomes 0.
		assertEquals("", a.getHead());
		assertEquals("乙", a.getNick());
		assertEquals(0, a.getUserId());
		assertEquals("答", a.getAnswerItem().getAnswerText());
		assertEquals("a.jpg", a.getAnswerItem().getAnswerImg());
		// The second ans replaces the first answer's text, so the last ans wins.
		assertEquals("第二", b.getAnswerItem().getAnswerText());
		// Text outside any ans replaces the question text read earlier ("旧").
		assertEquals("追问", b.getQuestionText());
		// The inquirynick inside an ans does not set the nick, and the top-level inquiryid 6 is
		// what remains as the user id.
		assertNull(b.getNick());
		assertEquals(6, b.getUserId());
	}

	// Inquiry detail: empty seller id is 0, "null" head is empty, only "1" is adopted.
	@Test
	public void answerList() throws Exception {
		AnswerEntity e = parse("<root ret='1'><totalpage>2</totalpage><r id='3'><ans time='t1'><text>十元</text></ans><inquiryid></inquiryid>"
				+ "<inquiryphoto>null</inquiryphoto><inquirynick>丙</inquirynick><adopt>1</adopt></r><r id='4'><ans time='t2'><text>九元</text>"
				+ "</ans><inquiryid>42</inquiryid><inquiryphoto>h.jpg</inquiryphoto><adopt></adopt></r></root>", AnswerEntity.class);
		assertEquals(2, e.getTotalPage());
		AnswerItem a = e.getAnswerList().get(0), b = e.getAnswerList().get(1);
		assertEquals(3, a.getId());
		assertEquals("t1", a.getTime());
		assertEquals("十元", a.getAnswerText());
		assertEquals(0, a.getUserId());
		assertEquals("", a.getHeadUrl());
		assertEquals("丙", a.getNickName());
		// Only an adopt of "1" gives true; an empty adopt gives false.
		assertTrue(a.getAdopt());
		assertEquals(42, b.getUserId());
		assertEquals("h.jpg", b.getHeadUrl());
		assertFalse(b.getAdopt());
	}

	// Failures give null: bad numbers, a root without attributes, a parser already past START_DOCUMENT.
	@Test
	public void brokenRepliesGiveNull() throws Exception {
		// Text that is not a number, in a field that accepts empty as 0, makes the whole parse
		// return null.
		assertNull(parse("<root ret='1'><r id='1'><totalsuppliers>x</totalsuppliers></r></root>", ShowAskPriceEntity.class));
		// An empty totalpage gives null for the whole entity, unlike the empty totalsuppliers
		// earlier, which read as 0.
		assertNull(parse("<root ret='1'><totalpage></totalpage></root>", AnswerEntity.class));
		// A root with no ret attribute, or a row with an empty id, also makes the parse fail as a
		// whole.
		assertNull(parse("<root><r id='1'></r></root>", AnswerEntity.class));
		assertNull(parse("<root ret='1'><r id=''></r></root>", ChatMessageEntity.class));
		String one = "<root ret='1'><r id='1'><ask time='t'><text>x</text></ask></r></root>";
		// Each entity class gets a parser already moved one event past START_DOCUMENT, and each
		// must return null. The class name is the assertion message, so a failure names the class.
		for (Class<?> c : new Class<?>[] { ShowAskPriceEntity.class, ChatMessageEntity.class, OfferpriceEntity.class, AnswerEntity.class }) {
			XmlPullParser p = parser(one);
			p.next();
			assertNull(c.getSimpleName(), XMLParser.parseXml(p, c));
		}
	}

	// Upload reply: entity only with a non-empty ret; "mes" trimmed.
	@Test
	public void postSendReply() throws Exception {
		// The mes text is trimmed of its surrounding newlines and spaces.
		PostSendFileEntity ok = parse("<root ret='1'><mes>\n  上传成功 \n</mes></root>", PostSendFileEntity.class);
		assertEquals("1", ok.getmRet());
		assertEquals("上传成功", ok.getError());
		// A ret of "0" with no mes still yields an entity.
		assertEquals("0", parse("<root ret='0'/>", PostSendFileEntity.class).getmRet());
		// An empty ret gives null here even when mes is present, whereas ShowAskPriceEntity turned
		// it into "-1".
		assertNull(parse("<root ret=''/>", PostSendFileEntity.class));
		assertNull(parse("<root ret=''><mes>失败</mes></root>", PostSendFileEntity.class));
	}

	// JSON: booleans dropped (indexes shift), nulls dropped from arrays but kept as keys; a leading BOM is stripped.
	@Test
	public void jsonConversion() throws Exception {
		// Input [1,"a",true,null,{...},[2.5,false]] gives [1,"a",{...},[2.5]]. Dropping true and
		// null moves the object from index 4 to index 2. Inside the object, "k":false is dropped
		// but "n" is kept with a Java null value.
		List<Object> l = JsonUtils.jsonToArray(new JSONArray("[1,\"a\",true,null,{\"k\":false,\"n\":null,\"s\":\"x\"},[2.5,false]]"));
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("n", null);
		m.put("s", "x");
		assertEquals(Arrays.asList(1, "a", m, Arrays.asList(2.5)), l);
		// The string starts with U+FEFF. After JsonUtils.JSONTokener, getDataMap turns the nested
		// object into a Map and its array into a List.
		Map<String, Object> bom = JsonUtils.getDataMap(JsonUtils.JSONTokener("\ufeff{\"success\":\"ok\",\"data\":{\"a\":[1]}}"));
		assertEquals("ok", bom.get("success"));
		assertEquals(Arrays.asList(1), ((Map<?, ?>) bom.get("data")).get("a"));
	}

	// Update XML: indented reply, "\n" in desc, unknown tags; no text or a broken reply gives null.
	@Test
	public void updateXml() throws Exception {
		// The ver_code " 3 " is trimmed before parsing. The Java literal "\\n" puts a backslash
		// and an n into desc, which comes back as a real line break. The images and other elements
		// are ignored.
		UpdateCheckEntity u = DataParser.parseXml(stream("<?xml version='1.0' encoding='utf-8'?>\n<root>\n  <result>1</result>\n"
				+ "  <ver_code> 3 </ver_code>\n  <ver_name>3.0</ver_name>\n  <desc>第一行\\n第二行</desc>\n  <images>i</images>\n"
				+ "  <other>x</other>\n  <file_url>http://h/a.apk</file_url>\n</root>\n"), UpdateCheckEntity.class);
		assertEquals(1, u.getResult());
		assertEquals(3, u.getVersionCode());
		assertEquals("3.0", u.getVersionName());
		assertEquals("第一行\n第二行", u.getDesc());
		assertEquals("http://h/a.apk", u.getUpdateUrl());
		// A result made only of whitespace, or a document cut off mid-tag, gives null instead of
		// an exception.
		assertNull(DataParser.parseXml(stream("<root>\n  <result> </result>\n</root>"), UpdateCheckEntity.class));
		assertNull(DataParser.parseXml(stream("<root><result>1</result><ver_code>3</ver"), UpdateCheckEntity.class));
	}

	// Thumbnail URL: "thumb_" after the last '/', empty kept, no '/' gives null.
	@Test
	public void thumbUrl() {
		// "thumb_" goes directly after the last '/', so only the file name changes.
		assertEquals("http://h/upload/thumb_p1.jpg", BitmapUtil.thumbUrl("http://h/upload/p1.jpg"));
		assertEquals("", BitmapUtil.thumbUrl(""));
		assertNull(BitmapUtil.thumbUrl(null));
		// A path with backslashes only has no '/', and gives null.
		assertNull(BitmapUtil.thumbUrl("c:\\pics\\p1.jpg"));
	}

	// Money: two decimals with grouping, no symbol, the minus sign kept; strings with commas, empty and null.
	@Test
	public void money() {
		// The result uses two decimals and comma grouping, so 1234.5 becomes "1,234.50".
		assertEquals("1,234.50", NumberFormat.format(1234.5));
		assertEquals("-1,234.50", NumberFormat.format(-1234.5));
		// A string input may already contain grouping commas; empty and null strings both give
		// "0.00".
		assertEquals("1,234,567.00", NumberFormat.format("1,234,567"));
		assertEquals("0.00", NumberFormat.format(""));
		assertEquals("0.00", NumberFormat.format((String) null));
	}

	// Dates: both patterns and epoch seconds; other text refused; the app's Gson reads back what it writes.
	@Test
	public void dates() throws Exception {
		// defaulGson is the application's configured Gson, so these cases test its date rules, not
		// Gson's defaults.
		Gson g = MyApplication.getApp().defaulGson();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(f.parse("2015-06-01 12:30:45"), g.fromJson("\"2015-06-01 12:30:45\"", Date.class));
		// The pattern without seconds sets the seconds to 00.
		assertEquals(f.parse("2015-06-01 12:30:00"), g.fromJson("\"2015年06月01日 12:30\"", Date.class));
		// The text is read as seconds since the epoch: 1500000000 × 1000 = 1500000000000 ms.
		assertEquals(new Date(1500000000000L), g.fromJson("\"1500000000\"", Date.class));
		try {
			g.fromJson("\"昨天\"", Date.class);
			fail();
		} catch (JsonParseException expected) {
		}
		// A leap day near midnight must survive toJson then fromJson. The written form itself is
		// not asserted.
		Date d = f.parse("2016-02-29 23:59:58");
		assertEquals(d, g.fromJson(g.toJson(d), Date.class));
	}

	/**
	 * Each call gives a new parser still at START_DOCUMENT, the state parseXml needs according to
	 * brokenRepliesGiveNull.
	 */
	private static XmlPullParser parser(String xml) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(xml));
		return p;
	}

	private static <T> T parse(String xml, Class<T> c) throws Exception {
		return XMLParser.parseXml(parser(xml), c);
	}

	/**
	 * The string is encoded as UTF-8, matching the encoding in the XML declaration, so the Chinese
	 * text decodes unchanged.
	 */
	private static ByteArrayInputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}
}
