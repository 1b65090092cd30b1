/*
 * Turns XML pull-parser input from a server into model entities. getDataForPost posts form data
 * through HttpUtils_2 and parses the reply, while parseXml chooses one of five private parsers by
 * comparing the requested class. Each parser walks the event stream from START_DOCUMENT to
 * END_DOCUMENT. It keeps the item that is currently open, adds it to a list when its closing "r"
 * tag arrives, and copies the first "ret" attribute of "root" into the entity's result code.
 * Failures are printed as stack traces, so callers may get null or a partly filled entity.
 * InputStreamTOString is a separate helper that reads a whole stream into a UTF-8 string.
 */
package com.dorrerel.utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.dorrerel.model.AnswerEntity;
import com.dorrerel.model.AnswerItem;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.ChatMessageEntity;
import com.dorrerel.model.Message;
import com.dorrerel.model.OfferpriceEntity;
import com.dorrerel.model.PostSendFileEntity;
import com.dorrerel.model.ShowAskPriceEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods and no fields, so separate parses share no state and each call needs
 * only its own parser.
 */
public class XMLParser {
    /**
     * Posts the data and parses the response as a chat message list,
     * whatever tClass says.
     **/

    public static <Type> Type getDataForPost(String address, List<Map<String, Object>> data, Class<Type> tClass, boolean isSeller) {
        // t stays null when the response entity is null or when any step throws, because the catch
        // below takes every exception.
        Type t = null;
        HttpEntity entity = null;
        try {
            // A null result from HttpUtils_2 skips parsing and the method returns null.
            entity = HttpUtils_2.queryEntityForPost(address, data);

            if (entity != null) {
                InputStream is = entity.getContent();
                XmlPullParser xmlParse = Xml.newPullParser();
                // A parser given fresh input starts at START_DOCUMENT, which the chat parser needs
                // because it creates its list only on that event.
                xmlParse.setInput(is, "utf-8");
                // The cast to Type is unchecked, so nothing fails here; a caller that asked for
                // another class gets a ClassCastException only where it uses the result as that
                // class.
                t = (Type) parseChatMessagInfo(xmlParse, isSeller);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Matches tClass by exact equality, so a subclass of a listed entity, or any other class,
     * falls through and returns null. The parser should not yet be past START_DOCUMENT. A
     * NumberFormatException from a bad number, or an IndexOutOfBoundsException from an element
     * read by attribute index that has no attributes, escapes the chosen parser and is printed
     * here, and the result becomes null.
     */
    @SuppressWarnings("unchecked")
    public static <Type> Type parseXml(XmlPullParser xmlParse,
                                       Class<Type> tClass) {

        Type t = null;
        try {

            if (tClass.equals(ShowAskPriceEntity.class)) {
                t = (Type) parseAskPriceInfo(xmlParse);

            } else if (tClass.equals(PostSendFileEntity.class)) {

                t = (Type) parsePostSendInfo(xmlParse);

            } else if (tClass.equals(ChatMessageEntity.class)) {

                t = (Type) parseChatMessagInfo(xmlParse, false);

            } else if (tClass.equals(OfferpriceEntity.class)) {

                t = (Type) parseMyofferPriceInfo(xmlParse);
            } else if (tClass.equals(AnswerEntity.class)) {

                t = (Type) parseMyAskpriceDetailInfo(xmlParse);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        // The list parsers catch XmlPullParserException and IOException themselves, so for those
        // errors a partly filled entity comes back instead of null.
        return t;

    }


    /**
     * Builds an AnswerEntity. Each "r" element becomes an AnswerItem whose id is the r's first
     * attribute, and its child elements fill the answer time, text, inquirer id, photo and nick,
     * and the adopted flag. "mes" and "totalpage" are set on the entity itself.
     */
    private static AnswerEntity parseMyAskpriceDetailInfo(
            XmlPullParser xmlParse) {

        AnswerEntity entity = null;
        ArrayList<AnswerItem> list = null;

        AnswerItem answerItem = null;

        String nodeName = null;

        // entity is always null at this point, so every call starts from a new AnswerEntity.
        if (entity == null) {

            entity = new AnswerEntity();

        }

        try {

            int eventType = xmlParse.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                nodeName = xmlParse.getName();

                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:

                        // The list exists only after a START_DOCUMENT event has been seen, so a
                        // parser already advanced past it leaves list null when the first "r"
                        // closes.
                        list = new ArrayList<AnswerItem>();

                        break;

                    case XmlPullParser.START_TAG:

                        if ("root".equals(nodeName)) {

                            // Only the first attribute of root is read. If it is not named "ret",
                            // mRet is left unset.
                            if (xmlParse.getAttributeName(0).equals("ret")) {

                                String ret = xmlParse.getAttributeValue(0);
                                // This break leaves the switch, not the loop, so an empty ret
                                // leaves mRet unset and parsing goes on with the next event.
                                if (ret.length() == 0)
                                    break;
                                entity.setmRet(ret);

                            }

                        } else if ("r".equals(nodeName)) {

                            answerItem = new AnswerItem();
                            // The id is the r's first attribute whatever its name. Non-numeric
                            // text throws NumberFormatException, which this method's catches do
                            // not handle.
                            int id = Integer.parseInt(xmlParse
                                    .getAttributeValue(0));
                            answerItem.setId(id);

                        } else if ("ans".equals(nodeName)) {

                            // Expects "ans" to sit inside an "r", because answerItem must already
                            // exist for setTime.
                            if (xmlParse.getAttributeName(0).equals("time")) {

                                String time = xmlParse.getAttributeValue(0);
                                if (time.length() == 0)
                                    break;
                                answerItem.setTime(time);

                            }

                        } else if ("text".equals(nodeName)) {

                            String answerText = xmlParse.nextText() + "";

                            if (answerItem != null)
                                answerItem.setAnswerText(answerText);

                        } else if ("inquiryid".equals(nodeName)) {

                            // Prefixing "0" lets empty text parse as 0. For example, "42" becomes
                            // "042" and then 42, while "" becomes "0" and then 0.
                            String userId = "0" + xmlParse.nextText();

                            if (answerItem != null)
                                answerItem.setUserId(Integer.parseInt(userId));

                        } else if ("inquiryphoto".equals(nodeName)) {

                            String headUrl = xmlParse.nextText() + "";

                            if (answerItem != null) {
                                // The literal text "null" is stored as an empty head URL, and any
                                // other text is stored unchanged.
                                if (!("null").equals(headUrl)) {
                                    answerItem.setHeadUrl(headUrl);
                                } else {
                                    answerItem.setHeadUrl("");
                                }
                            }

                        } else if ("inquirynick".equals(nodeName)) {

                            String nickName = xmlParse.nextText() + "";
                            if (answerItem != null) {
                                answerItem.setNickName(nickName);

                            }

                        } else if ("adopt".equals(nodeName)) {

                            String adopt = xmlParse.nextText() + "";

                            // Only the exact text "1" counts as adopted; "0", "" or anything else
                            // gives false.
                            if (adopt.equals("1")) {

                                answerItem.setAdopt(true);
                            } else {
                                answerItem.setAdopt(false);
                            }

                        } else if ("mes".equals(nodeName)) {
                            String errMsg = xmlParse.nextText() + "";

                            entity.setErrorMsg(errMsg);

                        } else if ("totalpage".equals(nodeName)) {
                            String totalPage = xmlParse.nextText() + "";

                            // totalpage must be decimal digits. Empty text throws
                            // NumberFormatException and ends the parse.
                            entity.setTotalPage(Integer.parseInt(totalPage));

                        }

                        break;

                    case XmlPullParser.END_TAG:

                        if ("r".equals(nodeName)) {

                            // The finished item is added even if no child element filled it. It is
                            // the same object the child elements wrote to, not a copy.
                            list.add(answerItem);
                            // Resetting to null makes the null-guarded elements (text, inquiryid,
                            // inquiryphoto, inquirynick) skip any content that appears outside an
                            // "r".
                            answerItem = null;
                        }

                        break;

                }

                // After nextText the parser sits on that element's END_TAG, so this next() moves
                // past it. Only the end tags of elements that were not read with nextText, such as
                // "r", reach the END_TAG case.
                eventType = xmlParse.next();

            }
            // Stores the list even when it is empty. If an exception is caught, this line is
            // skipped and the entity keeps only what was set before the failure.
            entity.setAnswerList(list);

        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return entity;
    }


    /**
     * Builds an OfferpriceEntity from "r" items, each an AskPriceItem that may hold one nested
     * "ans". While answerItem is non-null, text and file_url are written to the answer; otherwise
     * they go to the question.
     */
    private static OfferpriceEntity parseMyofferPriceInfo(
            XmlPullParser xmlParse) {

        OfferpriceEntity entity = null;
        ArrayList<AskPriceItem> list = null;
        AskPriceItem askItem = null;
        AnswerItem answerItem = null;

        String nodeName = null;

        if (entity == null) {

            entity = new OfferpriceEntity();

        }

        try {

            int eventType = xmlParse.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                nodeName = xmlParse.getName();

                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:

                        list = new ArrayList<AskPriceItem>();

                        break;

                    case XmlPullParser.START_TAG:

                        if ("root".equals(nodeName)) {

                            // ret first holds the attribute name and then, if that name is "ret",
                            // its value.
                            String ret = xmlParse.getAttributeName(0);

                            if (ret.equals("ret")) {

                                ret = xmlParse.getAttributeValue(0);
                                if (ret.length() == 0)
                                    break;
                                entity.setmRet(ret);

                            }

                        } else if ("r".equals(nodeName)) {

                            // Starts a question item, with its id taken from the r's first
                            // attribute in the same way as the other parsers.
                            askItem = new AskPriceItem();
                            int id = Integer.parseInt(xmlParse
                                    .getAttributeValue(0));
                            askItem.setId(id);

                        } else if ("ask".equals(nodeName)) {

                            String time = xmlParse.getAttributeName(0);

                            if (time.equals("time")) {

                                time = xmlParse.getAttributeValue(0);
                                if (time.length() == 0)
                                    break;
                                askItem.setTime(time);
                            }

                        } else if ("ans".equals(nodeName)) {

                            // Opening "ans" creates the answer object that receives the following
                            // text and file_url until its end tag attaches it.
                            answerItem = new AnswerItem();
                            String ansTime = xmlParse.getAttributeName(0);
                            if (ansTime.equals("time")) {
                                ansTime = xmlParse.getAttributeValue(0);
                                if (ansTime.length() == 0)
                                    break;

                            }

                        } else if ("file_url".equals(nodeName)) {
                            // file_url goes to the answer when inside "ans", otherwise to the
                            // question. It is dropped when no "r" is open.
                            String fileUrl = xmlParse.nextText();

                            if (answerItem != null) {
                                if (fileUrl != null) {

                                    answerItem.setAnswerImg(fileUrl);
                                } else {
                                    answerItem.setAnswerImg("");
                                }
                            } else if (askItem != null) {
                                if (fileUrl != null) {

                                    askItem.setQuestionImg(fileUrl);
                                } else {
                                    askItem.setQuestionImg("");
                                }
                            }

                        } else if ("text".equals(nodeName)) {
                            String text = xmlParse.nextText();

                            // Text inside "r" but outside "ans" is the question; text inside "ans"
                            // is the answer.
                            if (askItem != null && answerItem == null) {

                                askItem.setQuestionText(text);

                            } else if (answerItem != null) {

                                answerItem.setAnswerText(text);
                            }

                        } else if ("inquiryphoto".equals(nodeName)) {

                            String headUrl = xmlParse.nextText();
                            // The inquirer photo, nick and id apply only to the question, so these
                            // elements are ignored inside an "ans". A photo whose text is "null"
                            // becomes an empty string.
                            if (askItem != null && answerItem == null) {

                                if (!("null").equals(headUrl)) {

                                    askItem.setHead(headUrl);
                                } else {
                                    askItem.setHead("");
                                }
                            }
                        } else if ("inquirynick".equals(nodeName)) {
                            String nickName = xmlParse.nextText();
                            if (askItem != null && answerItem == null) {

                                if (nickName != null) {
                                    askItem.setNick(nickName);

                                }
                            }
                        } else if ("inquiryid".equals(nodeName)) {
                            // Same "0" prefix as in the answer-detail parser, so "" gives user id
                            // 0 and "17" gives 17.
                            String id = "0" + xmlParse.nextText();
                            if (askItem != null && answerItem == null) {

                                if (id != null) {
                                    askItem.setUserId(Integer.parseInt(id));
                                }
                            }
                        } else if ("mes".equals(nodeName)) {
                            String errMsg = xmlParse.nextText();

                            entity.setErrorMsg(errMsg);

                        } else if ("totalpage".equals(nodeName)) {
                            // A non-numeric or empty totalpage throws NumberFormatException, which
                            // ends the whole parse.
                            int totalPage = Integer.parseInt(xmlParse.nextText());
                            entity.setTotalPage(totalPage);
                        }

                        break;

                    case XmlPullParser.END_TAG:


                        // Closing "ans" hands the answer to the open question and clears
                        // answerItem, so later text goes back to the question. This needs the
                        // "ans" to sit inside an "r".
                        if ("ans".equals(nodeName)) {

                            if (answerItem != null) {

                                askItem.setAnswerItem(answerItem);
                                answerItem = null;
                            }

                        } else if ("r".equals(nodeName)) {
                            // Adds the question, with any attached answer, to the list and clears
                            // askItem so content outside an "r" is not written into it.
                            list.add(askItem);
                            askItem = null;
                        }


                        break;

                }

                eventType = xmlParse.next();

            }
            entity.setList(list);

        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return entity;
    }

    /**
     * Copies the stream into memory and decodes all bytes at once as UTF-8, so a multi-byte
     * character split across two 1024-byte reads still decodes correctly. An empty stream gives
     * "". The stream is not closed here, so the caller still owns it.
     */
    public static String InputStreamTOString(InputStream in) throws Exception {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = -1;
        // Each read may return fewer than 1024 bytes, and only those count bytes are copied.
        while ((count = in.read(data, 0, 1024)) != -1)
            outStream.write(data, 0, count);

        return new String(outStream.toByteArray(), "utf-8");

    }

    /**
     * Builds the chat list from "r" elements. isSeller selects which side gets type 0: with isSeller true,
     * questions are 0 and answers 1. With false it is the reverse.
     */
    private static ChatMessageEntity parseChatMessagInfo(XmlPullParser xmlParse,
                                                         boolean isSeller) {

        // A message's type is set only by an "ask" or "ans" child with a non-empty time. An "r"
        // with neither keeps the type that Message starts with.
        ChatMessageEntity entity = null;

        ArrayList<Message> list = null;
        Message message = null;
        String nodeName = null;

        if (entity == null) {

            entity = new ChatMessageEntity();


        }

        try {

            int eventType = xmlParse.getEventType();
            // Logs the parser's string form at verbose level under the tag "main" before the loop
            // starts.
            Log.v("main", xmlParse + ":abc");
            while (eventType != XmlPullParser.END_DOCUMENT) {

                nodeName = xmlParse.getName();

                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:

                        list = new ArrayList<Message>();

                        break;

                    case XmlPullParser.START_TAG:

                        if ("root".equals(nodeName)) {

                            String messRet = xmlParse.getAttributeName(0);

                            if (messRet.equals("ret")) {
                                String realMessRet = xmlParse.getAttributeValue(0);
                                if (realMessRet.length() == 0)
                                    break;
                                entity.setmRet(realMessRet);
                            }

                        } else if ("r".equals(nodeName)) {

                            // Each "r" starts a new message whose id is its first attribute. A
                            // non-numeric value throws NumberFormatException, and getDataForPost
                            // or parseXml then returns null.
                            message = new Message();
                            int id = Integer.parseInt(xmlParse.getAttributeValue(0));
                            message.setId(id);

                        } else if ("ask".equals(nodeName)) {

                            String time = xmlParse.getAttributeName(0);
                            if (time.equals("time")) {

                                // For example, an "ask" with time "10:05" and isSeller false gets
                                // time "10:05" and type 1.
                                String realtime = xmlParse.getAttributeValue(0);
                                if (realtime.length() == 0)
                                    break;
                                message.setTime(realtime);
                                // isSeller swaps which side the question is shown on
                                message.setType(isSeller ? 0 : 1);
                            }


                        } else if ("ans".equals(nodeName)) {

                            String answerTime = xmlParse.getAttributeName(0);

                            if (answerTime.equals("time")) {
                                String realAnswerTime = xmlParse.getAttributeValue(0);
                                // An empty answer time skips both the time and the type, so the
                                // message keeps any values an earlier "ask" set.
                                if (realAnswerTime.length() == 0)
                                    break;
                                message.setTime(realAnswerTime);
                                message.setType(isSeller ? 1 : 0);

                            }


                        } else if ("is_order".equals(nodeName)) {
                            // Only the text "1" marks the message as an order. This needs an open
                            // "r", because message is used without a null check.
                            String isOrder = xmlParse.nextText();
                            message.setOrder("1".equals(isOrder));
                        } else if ("text".equals(nodeName)) {
                            String text = xmlParse.nextText();

                            if (message != null) {
                                message.setContent(text);
                            }

                        } else if ("file_url".equals(nodeName)) {
                            // Every file_url element is passed to addPhoto, so a message can
                            // receive several. This also needs an open "r".
                            message.addPhoto(xmlParse.nextText());
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        if ("r".equals(nodeName)) {
                            // The message goes into the list once its "r" closes, and clearing it
                            // stops the null-checked "text" from landing in a finished message.
                            list.add(message);
                            message = null;
                        }

                        break;

                }

                eventType = xmlParse.next();

            }

            entity.setList(list);
        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return entity;
    }


    /**
     * Builds a ShowAskPriceEntity from a page of questions. Each "r" becomes an AskPriceItem
     * filled from the ask time, text, asker id, nick and photo, an optional image and a supplier
     * count. root ret, mes and totalpage are set on the entity.
     */
    private static ShowAskPriceEntity parseAskPriceInfo(XmlPullParser xmlParse) {

        ShowAskPriceEntity entity = null;
        ArrayList<AskPriceItem> list = null;
        AskPriceItem askItem = null;
        String nodeName = null;
        // realTime is declared outside the loop, but it is only read inside the "ask" branch in
        // the same event.
        String realTime = null;

        if (entity == null) {

            entity = new ShowAskPriceEntity();


        }

        try {


            int eventType = xmlParse.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                nodeName = xmlParse.getName();

                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:

                        list = new ArrayList<AskPriceItem>();

                        break;

                    case XmlPullParser.START_TAG:

                        if ("root".equals(nodeName)) {

                            String ret = xmlParse.getAttributeName(0);
                            if (ret.equals("ret")) {
                                String realRet = xmlParse.getAttributeValue(0);
                                if (realRet.length() == 0)
                                    break;
                                entity.setmRet(realRet);
                            }
                        } else if ("r".equals(nodeName)) {
                            askItem = new AskPriceItem();
                            int id = Integer.parseInt(xmlParse.getAttributeValue(0));
                            askItem.setId(id);

                        } else if ("ask".equals(nodeName)) {
                            String time = xmlParse.getAttributeName(0);
                            if (time.equals("time")) {

                                realTime = xmlParse.getAttributeValue(0);
                                if (realTime.length() == 0)
                                    break;
                                askItem.setTime(realTime);
                            }

                        } else if ("text".equals(nodeName)) {

                            String askText = xmlParse.nextText() + "";

                            if (askItem != null) {
                                askItem.setQuestionText(askText);
                            }

                        } else if ("askuserid".equals(nodeName)) {

                            // "0" plus the text means an empty askuserid gives 0 instead of a
                            // parse error. For example, "305" becomes "0305", which is 305.
                            String userId = "0" + xmlParse.nextText();
                            if (askItem != null) {
                                askItem.setUserId(Integer.parseInt(userId));
                            }

                        } else if ("asknick".equals(nodeName)) {

                            String nickName = xmlParse.nextText() + "";
                            if (askItem != null) {
                                askItem.setNick(nickName);

                            }

                        } else if ("askphoto".equals(nodeName)) {

                            // The asker photo is stored as read, while file_url maps the text
                            // "null" to an empty string.
                            String headUrl = xmlParse.nextText() + "";
                            if (askItem != null) {

                                askItem.setHead(headUrl);
                            }

                        } else if ("file_url".equals(nodeName)) {

                            String fileUrl = xmlParse.nextText() + "";
                            if (askItem != null) {
                                if (!fileUrl.equals("null")) {
                                    askItem.setQuestionImg(fileUrl);
                                } else {
                                    askItem.setQuestionImg("");
                                }
                            }

                        } else if ("totalsuppliers".equals(nodeName)) {

                            String totalSupplier = xmlParse.nextText() + "";
                            // An empty count is skipped and leaves answerNum unset. A non-empty,
                            // non-numeric value throws NumberFormatException.
                            if (!TextUtils.isEmpty(totalSupplier)) {

                                int answerNum = Integer.parseInt(totalSupplier);
                                if (askItem != null) {
                                    askItem.setAnswerNum(answerNum);
                                }
                            }

                        } else if ("mes".equals(nodeName)) {

                            String errMsg = xmlParse.nextText() + "";

                            entity.setErrorMsg(errMsg);

                        } else if ("totalpage".equals(nodeName)) {
                            String totalPage = xmlParse.nextText() + "";
                            // Logs the raw page count at error level under the tag "log" before
                            // parsing it, so the text is visible even when parsing then fails.
                            Log.e("log", "xml totalpage:" + totalPage);
                            // For example, "3" gives totalPage 3, while "" throws here and the
                            // entity's list is never set.
                            entity.setTotalPage(Integer.parseInt(totalPage));
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        if ("r".equals(nodeName)) {
                            list.add(askItem);
                            askItem = null;
                        }

                        break;

                }

                eventType = xmlParse.next();

            }

            entity.setList(list);

        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return entity;
    }

    /**
     * Returns null unless root's first attribute is "ret" with a non-empty value; after that, any
     * "mes" text becomes the entity's error. Unlike the list parsers it catches nothing, so every
     * failure goes to parseXml, which prints it and returns null.
     */
    @SuppressWarnings("null")
    private static PostSendFileEntity parsePostSendInfo(XmlPullParser xmlParse)
            throws Exception {
        PostSendFileEntity entity = null;

        // name keeps the last start tag's name until its end tag, so a TEXT event is matched to
        // the element it is in.
        String name = "";

        int event = xmlParse.getEventType();

        while (XmlPullParser.END_DOCUMENT != event) {

            switch (event) {

                case XmlPullParser.START_TAG:
                    name = xmlParse.getName();
                    if (name.equals("root")) {

                        // name now holds root's attribute name rather than "root" until the next
                        // tag event, so text directly under root is compared against that
                        // attribute name.
                        name = xmlParse.getAttributeName(0);

                        if (name.equals("ret")) {
                            String ret = xmlParse.getAttributeValue(0);

                            // This break leaves the switch, so an empty ret leaves entity null for
                            // the rest of the parse.
                            if (ret.length() == 0)
                                break;

                            if (entity == null) {
                                entity = new PostSendFileEntity();
                            }
                            // The entity is created at most once, so a second root with ret only
                            // overwrites mRet.
                            entity.setmRet(ret);

                        }
                    }

                    break;

                case XmlPullParser.TEXT:

                    // The text of "mes" is trimmed. entity must already exist from a root "ret"; if it
                    // does not, entity is still null when setError is called.
                    if (name.equals("mes")) {
                        // getText returns the raw character data of this TEXT event, and trimming
                        // removes surrounding whitespace and line breaks.
                        String errorText = xmlParse.getText().trim();
                        entity.setError(errorText);

                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Clearing name on every end tag means whitespace after a closing tag, such as
                    // text that follows mes's end tag, is not taken as mes text.
                    name = "";
                    break;
            }
            // next() reports character data as TEXT events, including whitespace between tags,
            // which is why the TEXT case filters on name.
            event = xmlParse.next();
        }
        return entity;
    }


}
