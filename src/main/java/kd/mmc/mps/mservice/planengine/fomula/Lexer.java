/*
 * Turns a formula string into a flat list of IToken objects in one left-to-right pass. parse looks
 * at the character under pos. For a single symbol it emits a token; otherwise it calls nextToken
 * or nextPhrase, which move the shared pos past a whole word or quoted string. Keywords are picked
 * by their first letter, then by the full word, compared ignoring case. Column references,
 * parameters and the '.' between them are combined into AttributeFetchToken objects through local
 * state kept across loop iterations. Any character with no case raises ParseException.
 */
package kd.mmc.mps.mservice.planengine.fomula;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mps.mservice.planengine.fomula.enums.ConnectType;
import kd.mmc.mps.mservice.planengine.fomula.enums.OperatorType;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.fomula.token.AttributeFetchToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ColumnToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ConnectToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ConstToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ElseToken;
import kd.mmc.mps.mservice.planengine.fomula.token.IFToken;
import kd.mmc.mps.mservice.planengine.fomula.token.MethodToken;
import kd.mmc.mps.mservice.planengine.fomula.token.OperatorToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ParamToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ReturnToken;

/**
 * 分词器，将公式字符串分词为{@link IToken}对象
 */
public class Lexer {

    /**
     * The formula text as characters; it is not changed after construction.
     */
    private char[] chars;

    /**
     * Read cursor shared by parse, nextToken and nextPhrase; each helper leaves it just past what
     * it consumed, so parse resumes from there.
     */
    private int pos;

    /**
     * Output list, filled by parse and handed out as-is by getTokens.
     */
    private List<IToken> tokens = new ArrayList<>();

    public Lexer(String exprStr) {
        // exprStr must not be null, since toCharArray is called on it directly.
        chars = exprStr.toCharArray();
    }

    /**
     * 获取下一个获取后的字符串
     */
    private String nextToken() {
        // Reads one word from pos on. Leading spaces, tabs and line breaks are skipped, and wordStart
        // marks the first other character. The word ends before the next operator, bracket, comma,
        // semicolon, '%', '.' (except inside a number) or whitespace. E.g. with pos on 'q' in "qty>=5" it returns "qty" and
        // leaves pos on '>'.
        boolean isTokenFound = false;
        int wordStart = -1;
        while (true) {
            // Input ran out, so the word is whatever was collected since wordStart.
            if (pos == chars.length) {
                return new String(chars, wordStart, pos - wordStart);
            }

            char c = chars[pos++];
            switch (c) {
            case '+':
            case '-':
            case '*':
            case '/':
            case '=':
            case '>':
            case '<':
            case ',':
            case ';':
            case '%':
            case '(':
            case ')':
            case '.': {
                if (c == '.' && isTokenFound && Character.isDigit(chars[wordStart])) {
                    continue;
                }
                // Step back so the delimiter stays unread; parse emits its own token for it on its
                // next pass.
                pos--;
                if (isTokenFound) {
                    return new String(chars, wordStart, pos - wordStart);
                }
                return "";
            }

            case '\n':
            case '\r':
            case '\t':
            case ' ': {
                if (isTokenFound) {
                    // pos is already past the whitespace, hence the extra -1 to keep it out of the
                    // word; unlike a delimiter, the whitespace stays consumed.
                    return new String(chars, wordStart, pos - wordStart - 1);
                }
                continue;
            }

            default: {
            }
            // Any other character belongs to the word; the first one fixes wordStart as pos - 1,
            // because pos was already advanced.
            if (!isTokenFound) {
                wordStart = pos - 1;
                isTokenFound = true;
            }
            }

        }
    }

    /**
     * 返回由"" 或者 ''包裹的字符串
     */
    private String nextPhrase() {
        // Reads a quoted string starting on its opening quote and returns it with both quotes
        // included, e.g. 'ab' comes back as the four characters 'ab'. Either quote character opens
        // it, and the next quote of the same kind closes it.
        boolean isTokenFound = false;
        int wordStart = -1;
        while (true) {

            char c = chars[pos++];
            switch (c) {
            case '\'':
            case '"': {
                if (!isTokenFound) {
                    isTokenFound = true;
                    wordStart = pos - 1;
                    continue;
                } else if (c == chars[wordStart]) {
                    // pos now points past the closing quote, so this length covers both quotes.
                    return new String(chars, wordStart, pos - wordStart);
                }
            }
            default: {
            }

            }

        }
    }

    /**
     * 对表达式分词
     * @return 分词后的所有词法token
     * @throws ParseException 当表达式中有无法解析的字符
     */
    public List<IToken> parse() throws ParseException {
        // col and param hold the latest '@' column and '#' parameter, and current holds the latest
        // AttributeFetchToken. They link tokens across iterations, so "@qty.#p" gives one
        // AttributeFetchToken with col "@qty" and param "#p".
        ColumnToken col = null;
        ParamToken param = null;
        AttributeFetchToken current = null;
        // Only pos is reset; tokens is not cleared, so calling parse again appends to the same
        // list.
        pos = 0;
        while (true) {

            // Normal exit: every character has been consumed.
            if (pos >= chars.length) {
                return tokens;
            }

            char c = chars[pos];
            switch (c) {
            // Spaces, tabs and line breaks are skipped at this level.
            case '\n':
            case '\r':
            case '\t':
            case ' ': {
                pos++;
                break;
            }

            case '+': {
                pos++;
                tokens.add(new OperatorToken(OperatorType.PLUS));
                break;
            }
            case '-': {
                // 前一个token为操作符或尚无token时，按负号处理
                pos++;
                // Example: in "3*-5" the previous token is MULTIPLE, so nextToken reads "5" and a
                // NUMBER "-5" is added; in "3-5" the previous token is a NUMBER, so MINUS is
                // emitted.
                if ((tokens.size() > 0 && tokens.get(tokens.size() - 1).getType() == TokenType.OPERATOR)
                        || tokens.isEmpty()) {
                    String word = nextToken();
                    if (word.isEmpty()) {
                        throw new ParseException(String.format("unknown character : %s", c));
                    }
                    // A signed column or parameter is not added to tokens; as in the '@' and '#'
                    // cases, it only sets col or param, here with true as the second argument.
                    if (word.startsWith("@")) {
                        col = new ColumnToken(word, true);
                    } else if (word.startsWith("#")) {
                        param = new ParamToken(word, true);
                    } else {
                        tokens.add(new ConstToken("-" + word, TokenType.NUMBER));
                    }
                } else {
                    tokens.add(new OperatorToken(OperatorType.MINUS));
                }

                break;
            }
            case '*': {
                pos++;
                tokens.add(new OperatorToken(OperatorType.MULTIPLE));
                break;
            }

            case '/': {
                pos++;
                tokens.add(new OperatorToken(OperatorType.DIVIDE));
                break;
            }

            // 字符串处理
            case '"': {
                // nextPhrase starts on the opening quote, so the CONST token keeps the quotes in
                // its text.
                String word = nextPhrase();
                tokens.add(new ConstToken(word, TokenType.CONST));
                break;
            }
            case '\'': {
                String word = nextPhrase();
                tokens.add(new ConstToken(word, TokenType.CONST));
                break;
            }

            case ';': {
                pos++;
                tokens.add(new ConstToken(";", TokenType.SEMICOLON));
                break;
            }

            case ',': {
                pos++;
                tokens.add(new ConstToken(",", TokenType.COMMA));
                break;
            }

            case '%': {
                pos++;
                tokens.add(new OperatorToken(OperatorType.REMAINDER));
                break;
            }

            case '(': {
                pos++;
                tokens.add(new ConstToken("(", TokenType.LEFTBRACKET));
                break;
            }

            case ')': {
                pos++;
                tokens.add(new ConstToken(")", TokenType.RIGHTBRACKET));
                break;
            }
            case '@': {
                // pos is still on '@', so the word includes it, e.g. "@qty". The column is only
                // kept in col and reaches tokens through the next '.'.
                String word = nextToken();
                col = new ColumnToken(word, false);
                break;
            }
            case '#': {
                // The word keeps its '#'. current is cleared once filled, so the parameter is
                // attached only to an AttributeFetchToken still waiting for one.
                String word = nextToken();
                param = new ParamToken(word, false);

                if (current != null) {
                    current.setParam(param);
                    current = null;
                }
                break;
            }
            case '.': {
                // Opens an attribute fetch on the column read last; a following '#' word fills in
                // its parameter.
                pos++;
                tokens.add(current = new AttributeFetchToken());
                current.setCol(col);
                break;
            }

            case '=': {
                pos++;
                tokens.add(new OperatorToken(OperatorType.EQUALS));
                break;
            }
            case '<': {
                pos++;
                // One character of lookahead picks "<=", "<>" or plain "<"; for the two-character
                // forms, pos also moves past the second symbol.
                if (chars[pos] == '=') {
                    tokens.add(new OperatorToken(OperatorType.EQUALSLESS));
                    pos++;
                } else if (chars[pos] == '>') {
                    tokens.add(new OperatorToken(OperatorType.NOTEQUALS));
                    pos++;
                } else {
                    tokens.add(new OperatorToken(OperatorType.LESS));
                }
                break;
            }
            case '>': {
                pos++;
                // ">=" consumes both characters; otherwise only the '>' has been consumed.
                if (chars[pos] == '=') {
                    tokens.add(new OperatorToken(OperatorType.EQUALSOVER));
                    pos++;
                } else {
                    tokens.add(new OperatorToken(OperatorType.OVER));
                }

                break;
            }

            case 'n':
            case 'N': {
                // Keyword cases compare the whole word ignoring case; a word matching no keyword
                // is consumed without adding a token. "not" reads a second word for "not like",
                // "not in" or "not between".
                String word = nextToken();
                if ("not".equalsIgnoreCase(word)) {
                    word = nextToken();
                    if ("like".equalsIgnoreCase(word)) {
                        tokens.add(new OperatorToken(OperatorType.NOTLIKE));
                    } else if ("in".equalsIgnoreCase(word)) {
                        tokens.add(new OperatorToken(OperatorType.NOTIN));
                    } else if ("between".equalsIgnoreCase(word)) {
                        tokens.add(new OperatorToken(OperatorType.NOTBETWEEN));
                    }
                }
                break;
            }

            case 'l':
            case 'L': {
                String word = nextToken();
                if ("like".equalsIgnoreCase(word)) {
                    tokens.add(new OperatorToken(OperatorType.LIKE));
                }
                break;
            }

            case 'a':
            case 'A': {
                String word = nextToken();
                if ("and".equalsIgnoreCase(word)) {
                    tokens.add(new ConnectToken(ConnectType.AND));
                }
                break;
            }

            case 'o':
            case 'O': {
                String word = nextToken();
                if ("or".equalsIgnoreCase(word)) {
                    tokens.add(new ConnectToken(ConnectType.OR));
                }
                break;
            }

            case 'i':
            case 'I': {
                // "is" reads up to two more words to tell "is null" from "is not null"; "if"
                // yields an IFToken.
                String word = nextToken();
                if ("in".equalsIgnoreCase(word)) {
                    tokens.add(new OperatorToken(OperatorType.IN));
                } else if ("is".equalsIgnoreCase(word)) {
                    word = nextToken();
                    if ("not".equalsIgnoreCase(word)) {
                        word = nextToken();
                        if ("null".equalsIgnoreCase(word)) {
                            tokens.add(new OperatorToken(OperatorType.ISNOTNULL));
                        }
                    } else if ("null".equalsIgnoreCase(word)) {
                        tokens.add(new OperatorToken(OperatorType.ISNULL));
                    }

                } else if ("if".equalsIgnoreCase(word)) {
                    tokens.add(new IFToken());
                }

                break;
            }

            case 'r':
            case 'R':
            case 'p':
            case 'P': {
                // Words starting with r or p both reach this case, but only "return" adds a token.
                String word = nextToken();
                if ("return".equalsIgnoreCase(word)) {
                    tokens.add(new ReturnToken());
                }
                break;
            }

            case 'e':
            case 'E': {
                // The match ignores case, and MethodToken keeps the spelling used in the formula.
                String word = nextToken();
                if ("else".equalsIgnoreCase(word)) {
                    tokens.add(new ElseToken());
                } else if ("ElasticMetricCmp".equalsIgnoreCase(word) || "ElasticMetricSort".equalsIgnoreCase(word)) {
                    tokens.add(new MethodToken(word));
                }
                break;
            }

            case 'b':
            case 'B': {
                String word = nextToken();
                if ("between".equalsIgnoreCase(word)) {
                    tokens.add(new OperatorToken(OperatorType.BETWEEN));
                }
                break;
            }
            // numeric
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9': {
                // The number ends at the next delimiter or whitespace, and its text goes into a
                // NUMBER token unchanged.
                String word = nextToken();
                tokens.add(new ConstToken(word, TokenType.NUMBER));
                break;
            }

            case '[': {
                pos++;
                tokens.add(new ConstToken("[", TokenType.LEFTMIDDLEBRACKET));
                break;
            }

            case ']': {
                pos++;
                tokens.add(new ConstToken("]", TokenType.RIGHTMIDDLEBRACKET));
                break;
            }

            default:
                // Any character without a case, e.g. a leading 'x', aborts the whole parse.
                throw new ParseException(String.format("unknown character : %s", c));
            }
        }

    }

    /**
     * 获取分词token序列
     */
    public List<IToken> getTokens() {
        // Returns the live list; it is empty until parse runs.
        return tokens;
    }

}
