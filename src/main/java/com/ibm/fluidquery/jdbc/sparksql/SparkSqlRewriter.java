package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.sparksqlutil.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tokenizes one statement and copies every token, with its leading whitespace, into output,
 * editing output in place as tokens are read. All parse state lives in fields, so an instance
 * handles one statement at a time and reuses its buffers across calls.
 */
public class SparkSqlRewriter {
    // member fields
    String sql;
    char[] chars;
    int pos;
    String schemaName;
    
    boolean tableQualified;
    
    int tokenType;
    boolean afterNot;
    boolean inSelectList;
    
    boolean hasUnion;
    boolean backtickQuotes = true; // mode: if true, quoted select item aliases are converted to backtick quotes

    /**
     * Output offset of ORDER in the first ORDER BY. -1 means none has been seen; 0 means more than
     * one, which turns off the UNION wrapping.
     */
    int tempAliasPos = -1;
    boolean hasPlaceholder;
    boolean needsRewrite;
    
    /**
     * The offsets tokenStart, tokenEnd, spanStart, spanEnd, condPos, limitPos, notPos and
     * tempAliasPos index this buffer, not chars. Any insert or delete before one of them must
     * shift it. Until the first edit, output is a verbatim copy of sql, so its offsets can also
     * index chars.
     */
    StringBuilder output;
    
    int tokenStart;
    int tokenEnd;
    /**
     * Output span of the last name part of the table just parsed. addTableAlias repeats it as the
     * alias.
     */
    int spanStart;
    int spanEnd;
    /**
     * Output offset just after the last WHERE, HAVING, AND or OR, where the left operand of a
     * BETWEEN begins.
     */
    int condPos;
    /**
     * Output offset where the left operand of a BETWEEN ends. 0 means unset, so shifts skip it.
     */
    int limitPos;
    /**
     * Output offset of the NOT most recently followed by another token.
     */
    int notPos;
    
    /**
     * Positions in chars of doubled single quotes in the current string token. The list is created
     * once and cleared for each token that has any.
     */
    ArrayList<Integer> escapePositions = null;
    
    StringBuilder countBuffer;

    // options for rewrites
    RewriteOptions options;
    
    public SparkSqlRewriter(RewriteOptions options) {
        this.options = options;
        // BETWEEN conditions are rewritten only when options.version is below 9.
        needsRewrite = (9 > options.version);
    }

    /**
     * Called while the current token is the comma, which is the last char of output. The comma is
     * dropped and replaced by the join keyword, so FROM a, b becomes FROM a JOIN  b.
     */
    private final void appendJoin() {
        output.setLength(output.length() - 1);
        if (options.crossJoin) output.append(" CROSS JOIN "); 
        else output.append(" JOIN ");
    }
    
    /**
     * Replaces output[start, end) with a single space. shift is taken after start is incremented,
     * so it equals the chars deleted: start 10 and end 15 leave a space at 10 and move later
     * offsets back by 4.
     */
    private final void removeRange(int start, int end) {
        output.setCharAt(start++, ' ');
        output.delete(start, end);

        int shift = (end - start);
        tokenStart -= shift;
        tokenEnd -= shift;
        if (0 < limitPos) limitPos -= shift;
    }

    // state of pos and tokenType consists of the following three possible situations:
    // 
    // 1. initialized only:
    //      pos = 0; tokenType = 0;
    //
    // 2. at end:
    //      pos {=chars.length}; tokenType = -1;
    //
    // 3. at one of tokens:
    //      pos [+1 char after token]; tokenType {type of token}
    //
    private final void nextToken() {
        int end = sql.length();
        int start = pos;
        int markEnd = pos;
        int prevToken = tokenType;
        char ch;
        boolean hasEscapes = false;

        // This must run before tokenType is overwritten: the token read right after NOT sets
        // afterNot and records the NOT's output offset. afterNot stays set until the next
        // condition starts.
        if (NOT == tokenType) { // note that this must be a statement before tokenType is set to new token type
            afterNot = true; 
            notPos = tokenStart; 
        }
        tokenType = IDENTIFIER;
        // copy leading whitespace chars
        while ((markEnd < end) && Character.isWhitespace(chars[markEnd])) {
            output.append(chars[markEnd++]);
        }

        // At most one block comment per call is copied through, together with the whitespace after
        // it.
        if ((markEnd + 1 < end) && ('/' == chars[markEnd]) && ('*' == chars[markEnd+1])) {
            int mstart = markEnd; markEnd += 2;
            for (; markEnd < end; markEnd++) {
                if ('*' == chars[markEnd] && markEnd + 1 < end && '/' == chars[markEnd+1]) { markEnd += 2; break; }
            }
            output.append(chars, mstart, (markEnd - mstart));
            // skip whitespace
            while ((markEnd < end) && Character.isWhitespace(chars[markEnd])) {
                output.append(chars[markEnd++]);
            }
        }
        // no more token
        if (end == markEnd) { 
            tokenType = -1;
            pos = markEnd;
            return;
        }
        // ok, here we have something at cursor position
        start = markEnd;
        ch = chars[start];
        do {
            if ('(' == ch) { 
                // Left parenthesis
                markEnd++;
                tokenType = LPAREN; 
                break;
            } else if (')' == ch) { 
                // Right parenthesis
                markEnd++;
                tokenType = RPAREN; 
                break;
            } else if ('.' == ch) {
                // Dot
                markEnd++;
                tokenType = DOT; 
                break;
            } else if ('*' == ch) {
                markEnd++;
                tokenType = ASTERISK;
                break;
            } else if ('&' == ch) { 
                // A single & or | is typed like an arithmetic operator; a doubled one is logical.
                ch = chars[++markEnd];
                if ('&' == ch) {
                    // Logical and
                    markEnd++;
                    tokenType = LOGICAL_OPERATOR; 
                } else {
                    tokenType = BITWISE_OPERATOR; 
                }
                break;
            } else if ('|' == ch) { 
                ch = chars[++markEnd];
                if ('|' == ch) {
                    // Logical or
                    markEnd++;
                    tokenType = LOGICAL_OPERATOR; 
                } else {
                    tokenType = BITWISE_OPERATOR; 
                }
                break;
            } else if ('?' == ch) {
                markEnd++;
                tokenType = PARAMETER_MARKER;
                hasPlaceholder = true;
                break;
            } else if (('+' == ch) || ('-' == ch) || ('*' == ch) || ('/' == ch) || ('%' == ch) || ('^' == ch)) {
                // Arithmatic operators
                markEnd++;
                tokenType = BITWISE_OPERATOR;
                break;
            } else if (('~' == ch) || ('!' == ch)) {
                // Unary only
                markEnd++;
                tokenType = UNARY_OPERATOR; 
                break;
            } else if ('=' == ch) { 
                markEnd++;
                tokenType = COMPARISION_OPERATOR; 
                break;
            } else if ('>' == ch) { 
                ch = chars[++markEnd];
                if ('=' == ch) {
                    markEnd++;
                }
                tokenType = COMPARISION_OPERATOR; 
                break;
            } else if ('<' == ch) { 
                ch = chars[++markEnd];
                if ('=' == ch) { // found <= or <=>
                    if ('>' == chars[++markEnd]) markEnd++;
                } else if ('>' == ch) markEnd++; // <>
                tokenType = COMPARISION_OPERATOR; 
                break;
            } else if (',' == ch) {
                markEnd++;
                tokenType = COMMA;
                break;
            } else if (('\'' == ch)) {
                // single quote string 
                tokenType = IDENTIFIER;
                // A backslash escapes the next char, so \' does not end the string, while \\
                // leaves the following quote unescaped. Without a closing quote the token stays
                // IDENTIFIER.
                boolean backslash = false;
                do { 
                    if (end == ++markEnd) break;
                    ch = chars[markEnd];
                    if ('\\' == ch) {
                        backslash = !backslash;
                    } else if ('\'' == ch) { // found end of string 
                        if (backslash) {  // if backslash was active, it doesn't mean end of string immediately 
                            backslash = false;
                        } else {
                            if (((markEnd + 1) < end) && ('\'' == chars[markEnd+1])) {
                                // doubled quote: remember its position to rewrite it as a backslash escape
                                if (!hasEscapes) {
                                    hasEscapes = true;
                                    if (null == escapePositions) escapePositions = new ArrayList<Integer>();
                                    else escapePositions.clear();
                                }
                                escapePositions.add(Integer.valueOf(markEnd));
                                markEnd ++;
                            } else {
                                tokenType = SINGLE_QUOTE_STRING;
                                markEnd++;
                                break;
                            }
                        }
                    } else if (backslash) {
                        backslash = false;
                    }
                } while (end != markEnd);
                break;
            } else if ('"' == ch) {
                // double quote string
                tokenType = IDENTIFIER;
                // Without a closing double quote the token stays IDENTIFIER.
                do {
                    if (end == ++markEnd) break;
                    if ('"' == chars[markEnd]) {
                        tokenType = DOUBLE_QUOTE_STRING; 
                        markEnd++;
                        break;
                    }
                } while (end != markEnd);
                break;
            } else if ('`' == ch) {
                // A closed backtick name is typed PARAMETER_MARKER like a plain name, so the
                // parser treats both as names. Unclosed, it stays IDENTIFIER.
                tokenType = IDENTIFIER;
                do {
                    if (end == ++markEnd) break;
                    if ('`' == chars[markEnd]) {
                        tokenType = PARAMETER_MARKER; 
                        markEnd++;
                        break;
                    }
                } while (true);
                break;                
            } else if ('{' == ch) {
                // sql escape
                tokenType = IDENTIFIER;
                // Nested braces are counted, and quoted text inside is skipped so braces within it
                // do not count.
                int braces = 1;
                do {
                    ch = chars[++markEnd];
                    if ('}' == ch) {
                        if (0 == --braces) {
                            markEnd++;
                            tokenType = SQLESCAPE; // brace escape
                            break;
                        }
                    } else if ('{' == ch) {
                        braces++;
                    } else if ('\'' == ch) {
                        do {
                            if (end <= ++markEnd) break;
                        } while ('\'' != chars[markEnd]);
                    }
                } while (end != markEnd);
                break;
            } else if (Character.isDigit(ch)) {
                // number
                tokenType = NUMBER;
                start = markEnd;
                // Digits, '.', 'e', 'E' and '-' are all taken, so 1e-5 is one token, and so is 1-2
                // written without spaces.
                while (++markEnd < end) {
                    ch = chars[markEnd];
                    if (!Character.isDigit(ch) && ('.' != ch) && ('e' != ch) 
                            && ('E' != ch) && ('-' != ch)) break;
                }
                break;
            } else if (Character.isLetter(ch)) { // SQL standard says identifier can start with a letter so we exclude under score here  
                start = markEnd;
                // A word containing '_', a digit or a [ ] block is never looked up as a keyword. [
                // ] blocks may nest, e.g. a[b[1]].
                boolean plainWord = true;
                while (++markEnd < end) {
                    ch = chars[markEnd];
                    if (end == markEnd) break;
                    if (Character.isLetter(ch)) continue;
                    if (('_' == ch) || Character.isDigit(ch)) {
                        plainWord = false;
                        continue;
                    }
                    if ('[' != ch) break;
                    // skip a [ ] block
                    ch = chars[++markEnd];
                    plainWord = false;
                    int brackets = 1;
                    do {
                        if ('[' == ch) brackets++;
                        else if (']' == ch) brackets--;
                        if (0 == brackets) { 
                            break;
                        }
                        ch = chars[++markEnd];
                    } while (true);
                }
                if (plainWord) {
                    // only plain words are looked up as keywords
                    String token = (sql.substring(start, markEnd)).toUpperCase();
                    Integer n = keywords.get(token);
                    if (null != n) {
                        tokenType = n.intValue();
                        if (SELECT == tokenType) inSelectList = true;
                        else if (UNION == tokenType) hasUnion = true;
                    }
                }
                // if nothing found then default is IDENTIFIER
                if (IDENTIFIER == tokenType) tokenType = PARAMETER_MARKER; // we don't want to distingush identifier from ?. 
                break;
            }
            // Any other char, such as ';' or a leading '_', becomes a one-char IDENTIFIER.
            tokenType = IDENTIFIER;
            markEnd++;
            break;
        } while (true);

        // The token text goes after the whitespace already copied, so tokenStart..tokenEnd covers
        // the token alone.
        tokenStart = output.length();
        output.append(chars, start, markEnd-start);
        tokenEnd = output.length();
        
        if (hasEscapes) {
            for (int x=0; x < escapePositions.size(); x++) {
                // Escape positions index chars, so tokenStart - start turns them into output
                // offsets. The first quote of each doubled pair becomes a backslash, so 'it''s'
                // becomes 'it\'s'.
                output.setCharAt((tokenStart + escapePositions.get(x).intValue() - start), '\\');
            }
        }
        
        // a quoted name following AS or a number (or a double quoted one following a string) is converted to backticks
        switch (prevToken) {
            // The fall-through is deliberate. After a single quote string, only a double quoted
            // one is converted; after AS or a number, either kind is. E.g. 1 'x' becomes 1 `x`,
            // and AS "y" becomes AS `y`.
            case SINGLE_QUOTE_STRING: if (DOUBLE_QUOTE_STRING != tokenType) break;
            case AS:
            case NUMBER: 
                switch (tokenType) {
                    case SINGLE_QUOTE_STRING: 
                    case DOUBLE_QUOTE_STRING: convertQuotes(tokenStart, tokenEnd); break;
                }
        }
        // Each condition starts a new left operand, a new placeholder check and a new NOT, so a ?
        // or a NOT only affects the BETWEEN rewrite within its own condition.
        if (WHERE == tokenType || HAVING == tokenType || AND == tokenType || OR == tokenType) {
            condPos = tokenEnd;
            hasPlaceholder = false;
            afterNot = false;
        }
        pos = markEnd;
    }
    
    /**
     * Advances only on a match; otherwise the current token stays.
     */
    private final boolean acceptToken(int type) { 
        if (tokenType == type) {
            nextToken();
            return true;
        }
        return false;
    }
    
    private final boolean matchToken(int type) {
        return acceptToken(type);
    }
    
    // without an alias, repeat the table name (spanStart..spanEnd) as alias; a quoted alias gets backticks
    private final void addTableAlias() { 
        if (DOUBLE_QUOTE_STRING == tokenType || SINGLE_QUOTE_STRING == tokenType) {
            convertQuotes(tokenStart, tokenEnd);
        } else {
            // Example: FROM db.emp WHERE becomes FROM db.emp emp WHERE. The n+1 inserted chars (a
            // space and the name) shift condPos and limitPos when they are set.
            int n = spanEnd-spanStart;
            if (0 < n) {
                int shift = (n+1);
                output.insert(spanEnd, ' ');
                output.insert(spanEnd+1, output.subSequence(spanStart, spanEnd));
                if (spanEnd < condPos) condPos += shift;
                if (0 < limitPos) limitPos += shift;
            }
        }
    }

    /**
     * conversion to backtick quotes when necessary
     * 
     * @param start start position
     * @param end end position
     */
    private final void convertQuotes(int start, int end) {
        // Only the first and last chars change. Quotes inside the text are left alone, and a name
        // already in backticks is kept.
        char ch = output.charAt(start);
        if ('`' == ch) return;
        if ('"' == ch || '\'' == ch) {
            // always convert quotes 
            output.setCharAt(start, '`');
            output.setCharAt(end-1, '`');
        }
    }

    // x BETWEEN a AND b: BETWEEN was already replaced by ">="; at AND the left operand
    // (condPos..limitPos) is repeated followed by "<=", giving x >= a AND x <= b
    // XXX no check on LIKE, ANY, ALL keywords
    private final boolean rewriteCondition() {
        int n = condPos;
        // Both offsets are read once here because reaching AND through nextToken moves condPos
        // past that AND. Example: WHERE x BETWEEN 1 AND 5 becomes WHERE x >= 1 AND x<= 5. The AND
        // stays the current token for the caller.
        int m = limitPos;
        while (true) {
            if (PARAMETER_MARKER == tokenType) {
                parseTableName(false);
            } else if (-1 == tokenType) return false;
            else if (AND == tokenType) {
                output.append(output.subSequence(n, m));
                output.append("<=");
                return true;
            } else nextToken();
        }
    }
    
    // NOT x BETWEEN a AND b: the NOT is moved in front of the condition and the
    // rewritten range is wrapped as NOT(x >= a AND x <= b)
    private final boolean wrapNotCondition() {
        int n = condPos;
        int k = tokenStart;
        int level = 0;
        // The four chars deleted are the NOT keyword and the one char after it, and " NOT(" is
        // inserted before the operand, so condPos moves by 5 and the ">=" at tokenStart by 1. The
        // copied operand is the text from condPos up to the ">=", without the NOT, e.g. WHERE x NOT
        // BETWEEN 1 AND 5 and WHERE NOT x BETWEEN 1 AND 5 both become WHERE NOT( x >= 1 AND x <= 5).
        output.delete(notPos, notPos + 4);
        output.insert(condPos, " NOT(");
        n += 5; k += 1;
        // Returns false if the input ends, or an unmatched ')' comes, before the AND.
        while (true) {
            if (PARAMETER_MARKER == tokenType) {
                parseTableName(false);
            }
            else if (-1 == tokenType) return false;
            else if (LPAREN == tokenType) { level++; nextToken(); }
            else if (RPAREN == tokenType) { if (--level < 0) return false; nextToken(); }
            else if (AND == tokenType) {
                output.append(output.subSequence(n, k));
                output.append("<=");
                nextToken(); 
                // The range ends at the next AND, OR, clause keyword or UNION, and ')' goes right
                // before that keyword. At an unmatched ')' or end of input, ')' is appended
                // instead.
                while (true) {
                    if (PARAMETER_MARKER == tokenType) parseTableName(false);
                    else if (-1 == tokenType) break;
                    else if (LPAREN == tokenType) { level++; nextToken(); }
                    else if (RPAREN == tokenType) { if (--level < 0) break; nextToken(); }
                    else if ((AND == tokenType) || (OR == tokenType) || (GROUP == tokenType) || (CLUSTER == tokenType) 
                            || (DISTRIBUTE == tokenType) || (SORT == tokenType) || (LIMIT == tokenType) || (UNION == tokenType)) {
                        output.insert(tokenStart, ')');
                        if (condPos > tokenStart) condPos++;
                        tokenStart++; tokenEnd++;
                        return true; 
                    }
                    else nextToken();
                }
                output.append(')');
                return true; 
            } 
            else nextToken();
        }
    }

    /**
     * Optional AS, then a plain or backtick name. A quoted string does not count here.
     */
    private final boolean parseAliasedIdent() {
        acceptToken(AS);
        return matchToken(PARAMETER_MARKER);
    }
    
    /**
     * Returns false only when AS is given and no name follows it. start and end are taken after
     * AS, so a quoted alias can be converted once it is consumed. A single-quoted string is an
     * alias only after AS, so the literals in THEN 'x' or DATE '2020-01-31' stay literals.
     */
    private final boolean parseOptionalAlias() {
        boolean hasAs = acceptToken(AS);
        int start = tokenStart;
        int end = tokenEnd;
        if (acceptToken(PARAMETER_MARKER)) return true;
        if (!(hasAs && acceptToken(SINGLE_QUOTE_STRING)) 
                && !acceptToken(DOUBLE_QUOTE_STRING)) {
            return !hasAs;
        }
        convertQuotes(start, end);
        return true;
    }
    
    // <name> [ . <name> [ . <name> . * ]]
    private final boolean parseTableName(boolean parseAlias) {
        // Consumes a, a.b, a.b.c or a.b.*. With trimAlias, the first part of a three-part name is
        // replaced by a single space.
        int start = tokenStart;
        if (matchToken(PARAMETER_MARKER)) {
            int end = tokenEnd;
            if (acceptToken(DOT)) { // level == 1
                if (!matchToken(PARAMETER_MARKER)) return false;
                if (acceptToken(DOT)) {
                    if (!matchToken(PARAMETER_MARKER) && !matchToken(ASTERISK)) return false;
                    if (options.trimAlias) { removeRange(start, end); }
                }
            }
            // accept alias optionally
            if (parseAlias) parseOptionalAlias();
            return true;
        }
        return false;
    }
       
    // <name> [ . <name> ]? 
    private final boolean parseQualifiedTable() {
        // spanStart and spanEnd end on the last name part read, and tableQualified records whether
        // a schema part was given. A third part is left for the caller.
        tableQualified = false;
        spanStart = tokenStart;
        spanEnd = tokenEnd;
        if (matchToken(PARAMETER_MARKER)) {
            if (!acceptToken(DOT)) return true;
            spanStart = tokenStart;
            spanEnd = tokenEnd;
            if (!matchToken(PARAMETER_MARKER)) return false;
            tableQualified = true;
            return true;
        }
        return false;
    }

    /**
     * Walks a parenthesized block to its matching ')' and returns true only if the block begins
     * with SELECT. Alias, join and BETWEEN edits are made along the way even when it returns
     * false.
     */
    private final boolean parseSubquery() {
        if (matchToken(LPAREN)) { 
            int level = 0;
            boolean firstSelect = true;
            boolean hasFrom = false;

            int s = 0;
            int e = 0;
            int isize = 0;
            
            firstSelect = matchToken(SELECT);
            level = 1;
            while (level > 0) {
                // In the first select list, isize counts the tokens of the current item. At a
                // comma or FROM, a count of 2 means the last token was an alias, which gets
                // backticks, e.g. SELECT a "x" FROM gives a `x`.
                if (firstSelect && !hasFrom) {
                    if (PARAMETER_MARKER == tokenType) {
                        isize++;
                        s = tokenStart;
                        e = tokenEnd;
                        parseTableName(true);
                    } else if ((NUMBER == tokenType)
                            || (SINGLE_QUOTE_STRING == tokenType)
                            || (DOUBLE_QUOTE_STRING == tokenType)
                            || (SQLESCAPE == tokenType)) {
                        isize++;
                        s = tokenStart;
                        e = tokenEnd;
                        nextToken();
                        // At end of input tokenStart still points at this literal, so the literal
                        // itself is converted.
                        if (-1 == tokenType) convertQuotes(tokenStart, tokenEnd);
                    } else if ((BITWISE_OPERATOR == tokenType) || (AND == tokenType)) {
                        isize = 0;
                        nextToken();
                    } else if (AS == tokenType) {
                        nextToken();
                    } else if (FROM == tokenType) {
                        hasFrom = true;
                        if (backtickQuotes && (isize == 2)) {
                            convertQuotes(s, e);
                        }
                        isize = 0;
                        parseFromClause();
                    } else if (COMMA == tokenType) {
                        if (backtickQuotes && (isize == 2)) {
                            convertQuotes(s, e);
                        }
                        isize = 0; nextToken();
                    } else if (-1 == tokenType) return false;
                    else nextToken();
                } else {
                    if (PARAMETER_MARKER == tokenType) parseTableName(!hasFrom);
                    else if (UNION == tokenType) {
                        nextToken(); 
                        // Only UNION ALL SELECT reopens select-list handling for the next branch.
                        if (matchToken(ALL) && matchToken(SELECT)) hasFrom = false;
                    }
                    else if (FROM == tokenType) {
                        hasFrom = true;
                        parseFromClause(); 
                    }
                    else if (BETWEEN == tokenType && hasFrom && !hasPlaceholder && needsRewrite) {
                        // Seven chars is the length of BETWEEN, which is the last text in output.
                        // It is replaced by ">=", and limitPos marks the end of the left operand,
                        // including the space before BETWEEN.
                        int n = output.length() - 7;
                        output.setLength(n);
                        limitPos = n;
                                                
                        tokenStart = n;
                        output.append(">=");
                        tokenEnd = n + 2;
                        
                        if (afterNot) {
                            if (!wrapNotCondition()) return false;
                            // wrapNotCondition leaves the current token at whatever ended the
                            // range, which may be a paren of this block, so the level is updated
                            // here.
                            if (RPAREN == tokenType) { 
                                if (0 == --level) break; 
                            } else if (LPAREN == tokenType) level++;
                            nextToken(); 
                            continue;
                        } else {
                            if (!rewriteCondition()) return false;
                        }
                    } else if (-1 == tokenType) return false;
                    else {
                        if (RPAREN == tokenType) { if (0 == --level) break; }
                        else if (LPAREN == tokenType) level++;
                        nextToken();
                    }
                }
            }
            // Steps past the closing ')'. A quoted alias right after it gets backticks.
            nextToken(); 
            
            if (tokenType == DOUBLE_QUOTE_STRING || tokenType == SINGLE_QUOTE_STRING) {
                convertQuotes(tokenStart, tokenEnd);
            }
            
            return firstSelect;
        }
        return false;
    }

    private final boolean parseTableSource() {
        if (parseQualifiedTable()) {
            // Without a plain alias, the table gets its own last name part as alias, or a quoted
            // alias gets backticks.
            if (!parseAliasedIdent()) addTableAlias();
            return true;
        } else if (parseSubquery()) {
            // A derived table must be followed by a plain or backtick alias.
            return parseAliasedIdent();
        }
        return false;
    }
    
    private final boolean parseRelation() {
        if (parseTableSource()) {
            return true;
        } else if (parseFromClause()) {
            return true;
        }
        return false;
    }
    
    /**
     * Every comma between relations becomes JOIN, or CROSS JOIN when options.crossJoin is set.
     */
    private final boolean parseFromClause() {
        if (matchToken(FROM)) {
            if (!parseRelation()) return false;
        } else return false;

        while (COMMA == tokenType) {
            appendJoin();
            acceptToken(COMMA);
            if (!parseTableSource()) return false;
        }

        return true;
    }

    /**
     * Clears per-statement state. Buffers, needsRewrite and backtickQuotes are kept.
     */
    final void reset() {
        afterNot = false;
        inSelectList = false;
        hasPlaceholder = false;
        hasUnion = false;

        tempAliasPos = -1;
        pos = 0;
        tokenType = 0;
        tokenStart = tokenEnd = spanStart = spanEnd = condPos = limitPos = notPos = 0;
    }
    
    /**
     * Rewrites INSERT INTO [TABLE] t VALUES (...) into INSERT INTO TABLE schema.t SELECT ...,
     * copying the text between the '(' after VALUES and the final ')'.
     * @return the rewritten statement, or the original statement if it is not rewritten
     */
    private final String rewriteInsert() {
        // <insert> : INSERT INTO TABLE? <table> VALUES ( ... )
        if (options.crossJoin) return sql;
        
        // matchToken(INSERT) already done in rewrite
        nextToken();
        if (matchToken(INTO)) {
            // take the : <table>
            acceptToken(TABLE);
            int start = tokenStart;
            if (parseQualifiedTable()) {
                // This length includes any whitespace between the name and VALUES. start and
                // tokenStart index chars too, because output is still a copy of sql here.
                int tnameLen = tokenStart - start;

                if (matchToken(VALUES) && (LPAREN == tokenType)) {
                    int valstart = (tokenStart + 1);
                    // len stops before the final ')', which rewrite checked, e.g. INSERT INTO t
                    // VALUES (1, 'a') gives INSERT INTO TABLE schema.t SELECT 1, 'a'.
                    int len = sql.length() - valstart - 1;

                    output.replace(0, output.length(), "INSERT INTO TABLE ");
                    if (!tableQualified) { output.append(schemaName); output.append('.'); }
                    output.append(chars, start, tnameLen);

                    output.append(" SELECT ");
                    output.append(chars, valstart, len);
                    
                    if (options.aliasMode != RewriteOptions.AliasMode.NONE) {
                        appendCountWrapper(output, start, tnameLen);
                    }
                    
                    return output.toString();
                }
            }
        }
        return sql;
    }
    
    /**
     * rewriteValues - explodes the rows of an INSERT INTO ... VALUES statement into selects joined by UNION ALL. Example:
     *   input: INSERT INTO emp VALUES (1, 2, 3), (4, 5, 6)
     *   output: INSERT INTO emp SELECT 1, 2, 3 UNION ALL SELECT 4, 5, 6
     *   Depending on the alias mode each row also gets a FROM clause, i.e. from (select 1) tempalias
     *   or from (select count(*) from myschema.emp) tempalias.
     * @param statement the SQL statement
     * @param schema the schema used to qualify an unqualified table name
     * @return the rewritten statement, or the original statement if it is not rewritten
     */
    public String rewriteValues(String statement, String schema) {
        int n;
        if (options.skipInsert) return statement;
        init(statement.trim(), schema);
        nextToken();
        // looking for the following in the statement:
        // INSERT INTO TABLE x.my_table_name VALUES (1, 'a', int(12)), (2, 'b', int(13))
        // should be transformed to:
        // INSERT INTO TABLE x.my_table_name SELECT 1, 'a', int(12) union all select 2, 'b', int(13)
        if (acceptToken(INSERT) && acceptToken(INTO) && (')' == chars[sql.length()-1])) {
            acceptToken(TABLE);
            int start = tokenStart;
            if (parseQualifiedTable()) {
                String fromWrapper = null;
                // Store the alias portion for use later
                if (options.aliasMode != RewriteOptions.AliasMode.NONE) {
                    if (countBuffer == null) {
                        countBuffer = new StringBuilder();
                    } else {
                        countBuffer.setLength(0);
                    }
                    
                    // found a valid table name that starts at start. Get the length of the tablename part of the statement
                    n = (tokenStart-start);
                    appendCountWrapper(countBuffer, start, n);
                    fromWrapper = countBuffer.toString();
                }
                
                boolean isFirstFlag = true;
                // the text from here (before VALUES) or from the end of the previous row
                // up to and including the row's '(' is replaced by SELECT / UNION ALL SELECT
                n = (tokenStart - 1);
                if (matchToken(VALUES)) {
                    do {
                        if (tokenType != LPAREN) break;
                        start = (tokenStart+1);
                        if (isFirstFlag) {
                            output.replace(n, start, " SELECT ");
                        } else {
                            output.replace(n, start, " UNION ALL SELECT ");
                        }
                        int level = 1;
                        // Parens inside string tokens belong to those tokens, so only real nesting
                        // such as int(12) is counted.
                        do {
                            nextToken();
                            if (tokenType == -1) return statement;
                            if (tokenType == LPAREN) level ++;
                            if (tokenType == RPAREN) level --;
                        } while (level > 0);

                        // the current token is the closing row paren
                        if (fromWrapper != null) {
                            // The row's ')' is replaced by the FROM wrapper or dropped. n then
                            // marks where the separator ", (" before the next row begins.
                            output.replace(tokenStart, tokenStart + 1, fromWrapper);
                        } else {
                            output.setLength(tokenStart); 
                        }
                        n = output.length();
                        
                        acceptToken(RPAREN);
                        isFirstFlag = false;
                        
                        if (!acceptToken(COMMA)) break;
                    } while (true);

                    if (!isFirstFlag) {
                        // drop whatever was appended after the last row
                        output.setLength(n);
                        return output.toString();
                    }
                }
            }
        }
        
        return statement;
    }
    
    /**
     * FULL appends FROM (SELECT COUNT(*) FROM schema.t) tempalias, adding the schema unless the
     * name was qualified. SIMPLE appends FROM (SELECT 1) tempalias, and NONE appends nothing.
     */
    private final StringBuilder appendCountWrapper(StringBuilder output, int start, int tnameLen) {
        switch(options.aliasMode) {
            case FULL:
                output.append(" FROM (SELECT COUNT(*) FROM ");
                if (!tableQualified) { output.append(schemaName); output.append('.'); }
                output.append(chars, start, tnameLen);
                output.append(") tempalias");
                break;
            case SIMPLE:
                output.append(" FROM (SELECT 1) tempalias");
        }
        return output;
    }
    
    private final void init(String stmt, String schema) {
        schemaName = schema;
        reset();
        
        sql = stmt;
        int n = stmt.length();
        // Leaves room for 25% growth, e.g. 100 chars gives capacity 125. A large enough buffer
        // from an earlier call is reused.
        n += (n >> 2);
        if ((null != output) && (output.capacity() >= n)) {
            output.setLength(0);
        } else {
            output = new StringBuilder(n);
        }
        if (0 == StringUtil.charAccessMode(stmt)) chars = StringUtil.toChars(stmt); 
        else chars = stmt.toCharArray();
    }


    public String rewrite(String statement, String schema) {

        int statementLength;
        int tokenStartTemp;
        boolean hasFrom, isCastClause;
        
        if (!options.selectEnabled) return statement;
        String stmt = statement.trim();

        init(stmt, schema);
        nextToken();
        
        statementLength = sql.length();
        // INSERT statements ending in ')' are handled here and never reach the select handling.
        if ((INSERT == tokenType) && (')' == chars[statementLength-1])) {
            if (options.skipInsert) {
                nextToken();
                if (INTO == tokenType) {
                    nextToken();
                    // With skipInsert, TABLE is only added after INTO when missing: INSERT INTO t
                    // VALUES (1) becomes INSERT INTO TABLE t VALUES (1). Copying from chars at
                    // tokenStart relies on output still matching sql.
                    if (TABLE == tokenType) return stmt;
                    output.setLength(tokenStart);
                    output.append("TABLE ");
                    output.append(chars, tokenStart, sql.length()-tokenStart);
                    return output.toString();
                } else {
                    return stmt;
                }
            }
            return rewriteInsert();
        }
        int depthLevel = 0;
        
        // Anything other than SELECT or INSERT is returned trimmed but otherwise unchanged.
        if (SELECT == tokenType) {
            nextToken();
        } else return stmt;
        
        // active identifier count for quotes and backtick conversion
        int isize = 0;
        int s = 0;
        int e = 0;
        hasFrom = false;
        isCastClause = false;

        while (-1 != tokenType) {
            // in the select list a quoted item alias (second token of an item) gets backticks;
            // names inside a cast clause are not counted

            if (inSelectList && !hasFrom) {
                if (PARAMETER_MARKER == tokenType) {
                    // The first name read after CAST resets the count to 0 instead of adding to
                    // it.
                    if (isCastClause) { isize = 0; isCastClause = false; } else ++isize;
                    
                    s = tokenStart;
                    e = tokenEnd;
                    parseTableName(true);
                } else if (DOUBLE_QUOTE_STRING == tokenType || SINGLE_QUOTE_STRING == tokenType) {
                    ++isize;
                    s = tokenStart;
                    e = tokenEnd;
                    nextToken();
                } else if ((NUMBER == tokenType) || (SQLESCAPE == tokenType)) {
                    // A number or brace escape starts an item with a count of 1. A closing ')'
                    // does the same, so in f(x) "y" the "y" is taken as the alias.
                    isize = 1;
                    s = tokenStart;
                    e = tokenEnd;
                    nextToken();
                } else if ((BITWISE_OPERATOR == tokenType) || (AND == tokenType)) {
                    isize = 0; nextToken();
                } else if (AS == tokenType) {
                    nextToken();
                } else if (CAST == tokenType) {
                    isCastClause = true; nextToken();
                } else if (FROM == tokenType) { 
                    hasFrom = true;
                    if (backtickQuotes && (isize == 2)) { convertQuotes(s, e); }
                    isize = 0;
                    parseFromClause();
                } else if (COMMA == tokenType) {
                    if (backtickQuotes && (isize == 2)) { convertQuotes(s, e); }
                    isize = 0;
                    isCastClause = false;
                    nextToken();
                } else if (LPAREN == tokenType) {
                    isize = 0;
                    ++depthLevel;
                    nextToken();
                } else if (RPAREN == tokenType) {
                    isize = 1;
                    --depthLevel;
                    nextToken();
                } else {
                    nextToken();
                }
            }
            else if (PARAMETER_MARKER == tokenType) parseTableName(false);
            else if (FROM == tokenType) {
                hasFrom = true;
                parseFromClause();
            } else if (JOIN == tokenType) { 
                acceptToken(JOIN);
                parseTableSource();
            } else if (BETWEEN == tokenType && hasFrom && !hasPlaceholder && needsRewrite) {
                // Drops BETWEEN, the last 7 chars of output. limitPos stops one char before ">=",
                // leaving out the space that preceded BETWEEN.
                output.setLength(output.length() - 7);
                tokenStart = output.length();
                limitPos = tokenStart - 1;
                output.append(">=");
                tokenEnd = tokenStart + 2;

                if (afterNot) {
                    wrapNotCondition();
                } else {
                    rewriteCondition();
                }
            } else nextToken();
            
            // Right after ORDER is read it is the last 5 chars of output, so tokenStartTemp is its
            // offset.
            if (ORDER == tokenType) {
                // mark token position
                tokenStartTemp = (output.length() - 5); // -5 is to counter the ORDER
                nextToken();
                if (BY == tokenType) {
                    if (tempAliasPos == -1) {
                        tempAliasPos = tokenStartTemp;
                    } else {
                        tempAliasPos = 0;
                    }
                }
            }
        }
        // With a UNION and exactly one ORDER BY, the union becomes a derived table, e.g. SELECT a
        // FROM t UNION SELECT a FROM u ORDER BY a becomes select * from (SELECT a FROM t UNION
        // SELECT a FROM u ) derivedTmpAlias ORDER BY a. The inner insert must come first, because
        // inserting at 0 first would move tempAliasPos.
        if (hasUnion) {
            if (tempAliasPos > 0) {
                output.insert(tempAliasPos, ") derivedTmpAlias ");
                output.insert(0, "select * from (");
            }
        }
        return output.toString();
    }
    
    /**
     * Fluent options. Booleans default to false, version to 0 and aliasMode to NONE; version only
     * affects the BETWEEN rewrite.
     */
    public static class RewriteOptions {
        int version;
        boolean selectEnabled;
        boolean trimAlias;
        boolean crossJoin;
        boolean skipInsert;
        
        AliasMode aliasMode = AliasMode.NONE;
        
        // setters
        public RewriteOptions setVersion(int version) {
            this.version = version;
            return this;
        }
        
        public RewriteOptions setSelectEnabled(boolean selectEnabled) {
            this.selectEnabled = selectEnabled;
            return this;
        }
        
        public RewriteOptions setTrimAlias(boolean trimAlias) {
            this.trimAlias = trimAlias;
            return this;
        }
        
        public RewriteOptions setCrossJoin(boolean crossJoin) {
            this.crossJoin = crossJoin;
            return this;
        }

        public RewriteOptions setSkipInsert(boolean skipInsert) {
            this.skipInsert = skipInsert;
            return this;
        }
        
        public RewriteOptions setAliasMode(AliasMode mode) {
            this.aliasMode = mode;
            return this;
        }
        
        public enum AliasMode { NONE, SIMPLE, FULL };
    } 
    
    // SparkSQL KeyWords
    static final int ON       = 10;
    static final int AS       = 11;
    static final int BY       = 12;
    static final int OR       = 13;
    static final int IS       = 14;
    static final int AND      = 15;
    static final int ALL      = 16;
    static final int NOT      = 17;
    static final int FROM     = 18;
    static final int FULL     = 19;
    static final int INTO     = 20;
    static final int JOIN     = 21;
    static final int LEFT     = 22;
    static final int LIKE     = 23;
    static final int NULL     = 24;
    static final int SEMI     = 25;
    static final int SORT     = 26;
    static final int RIGHT    = 27;
    static final int OUTER    = 28;
    static final int CROSS    = 29;
    static final int UNION    = 30;
    static final int GROUP    = 31;
    static final int LIMIT    = 32;
    static final int WHERE    = 33;
    static final int TABLE    = 34;
    static final int INNER    = 35;
    static final int SELECT   = 36;
    static final int HAVING   = 37;
    static final int CREATE   = 38;
    static final int INSERT   = 39;
    static final int VALUES   = 40;
    static final int CLUSTER  = 41;
    static final int BETWEEN  = 42;
    static final int DISTINCT = 43;
    static final int DISTRIBUTE = 44;
    
    // category to tokens
    static final int PARAMETER_MARKER   = 45;
    static final int SINGLE_QUOTE_STRING = 46;
    static final int DOUBLE_QUOTE_STRING = 47;
    static final int SQLESCAPE = 48;
    static final int NUMBER = 49;
    static final int IDENTIFIER = 51;
    
    // UNARY_OPERATOR is ~ and !
    static final int UNARY_OPERATOR = 8;
    // BITWISE_OPERATOR is + - * / % ^ and a single & or |
    static final int BITWISE_OPERATOR = 5;
    static final int LOGICAL_OPERATOR = 6;
    // COMPARISION_OPERATOR is = > >= < <= <=> <>
    static final int COMPARISION_OPERATOR = 7;
    
    /**
     * Token type values must stay distinct across keywords and categories. 0 is the initial state
     * and -1 is end of input.
     */
    static final int COMMA = 1;
    static final int LPAREN = 2;
    static final int RPAREN = 3;
    static final int DOT = 4;
    
    
    static final int ASTERISK = 9;
    
    static final int ORDER = 50;
    
    static final int CAST = 52;
    
    /**
     * Filled once in the static block and only read afterwards. Keys are upper case to match the
     * lookup.
     */
    static private HashMap<String, Integer> keywords = new HashMap<String, Integer>();

    static {
        keywords.put("ON", ON);
        keywords.put("AS", AS);
        keywords.put("BY", BY);
        keywords.put("OR", OR);
        keywords.put("IS", IS);
        keywords.put("AND", AND);
        keywords.put("ALL", ALL);
        keywords.put("NOT", NOT);
        keywords.put("FROM", FROM);
        keywords.put("FULL", FULL);
        keywords.put("INTO", INTO);
        keywords.put("JOIN", JOIN);
        keywords.put("LEFT", LEFT);
        keywords.put("LIKE", LIKE);
        keywords.put("NULL", NULL);
        keywords.put("SEMI", SEMI);
        keywords.put("SORT", SORT);
        keywords.put("RIGHT", RIGHT);
        keywords.put("OUTER", OUTER);
        keywords.put("CROSS", CROSS);
        keywords.put("UNION", UNION);
        keywords.put("GROUP", GROUP);
        keywords.put("LIMIT", LIMIT);
        keywords.put("WHERE", WHERE);
        keywords.put("TABLE", TABLE);
        keywords.put("INNER", INNER);
        keywords.put("SELECT", SELECT);
        keywords.put("HAVING", HAVING);
        keywords.put("CREATE", CREATE);
        keywords.put("INSERT", INSERT);
        keywords.put("VALUES", VALUES);
        keywords.put("CLUSTER", CLUSTER);
        keywords.put("BETWEEN", BETWEEN);
        keywords.put("DISTINCT", DISTINCT);
        keywords.put("DISTRIBUTE", DISTRIBUTE);
        keywords.put("ORDER", ORDER);
        keywords.put("CAST", CAST);
    }
}
