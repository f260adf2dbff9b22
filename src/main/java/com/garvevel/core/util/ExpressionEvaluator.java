/*
 * Parses arithmetic formulas into immutable trees of node records and evaluates those trees
 * against a map of variable values. The compile step runs a recursive-descent parser and caches
 * the resulting tree under the exact source string. Evaluation walks the tree, so unknown
 * variables, unknown functions and wrong argument counts are reported only when a formula is
 * evaluated, not when it is parsed. Division or modulo by zero yields 0 instead of an exception.
 */
package com.garvevel.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleBinaryOperator;

/**
 * Evaluates small arithmetic expressions against a map of named variables.
 *
 * <p>Supports {@code + - * / ^ %}, parentheses, and (case-insensitive) functions
 * {@code min(a,b,...)}, {@code max(a,b,...)}, {@code floor(x)}, {@code ceil(x)},
 * {@code round(x)}, {@code abs(x)}, {@code sqrt(x)}, {@code pow(x,y)}, and
 * {@code clamp(x,lo,hi)}. Identifiers resolve against the supplied variable map.</p>
 *
 * <p>Expressions are parsed once and cached, so repeated evaluation of the same
 * skill formula costs only the tree walk.</p>
 */
public final class ExpressionEvaluator {

    /**
     * Keyed by the exact source text, so "1+2" and "1 + 2" are cached separately. Entries stay
     * until clearCache is called.
     */
    private static final Map<String, Node> CACHE = new ConcurrentHashMap<>();

    private ExpressionEvaluator() {
    }

    /** Evaluates an expression, throwing {@link ExpressionException} on malformed input. */
    public static double evaluate(String expression, Map<String, Double> variables) {
        // The cached tree holds no mutable state, so the same tree is reused across calls with
        // different variable maps.
        return compile(expression).eval(variables);
    }

    /**
     * Evaluates an expression and falls back to {@code fallback} when it is blank or fails with an
     * {@link ExpressionException}, {@link ArithmeticException} or {@link NullPointerException}.
     */
    public static double evaluateOrDefault(String expression, Map<String, Double> variables, double fallback) {
        // Blank input short-circuits here because the parser would reject it with "Expression is
        // empty".
        if (expression == null || expression.isBlank()) {
            return fallback;
        }
        try {
            return evaluate(expression, variables);
        } catch (ExpressionException | ArithmeticException | NullPointerException ignored) {
            // A NullPointerException can come from a null variable map, because Variable calls get
            // on it. Malformed formulas are never cached, since computeIfAbsent stores nothing
            // when the parser throws, so each call re-parses them and lands here again.
            return fallback;
        }
    }

    /** Compiles an expression into a reusable tree node. */
    public static Node compile(String expression) {
        // A parse failure propagates out of computeIfAbsent and leaves no cache entry. A null
        // expression throws NullPointerException from ConcurrentHashMap before the parser runs.
        return CACHE.computeIfAbsent(expression, source -> new Parser(source).parseRoot());
    }

    /** Validates an expression by evaluating it against the sample variables. */
    public static boolean isValid(String expression, Map<String, Double> sampleVariables) {
        // Validation evaluates the formula instead of only parsing it, so missing variables,
        // unknown functions and bad argument counts in the sample also make it invalid.
        try {
            evaluate(expression, sampleVariables);
            return true;
        } catch (ExpressionException ignored) {
            return false;
        }
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /** A compiled expression node. */
    public interface Node {
        double eval(Map<String, Double> variables);
    }

    /** Thrown when an expression fails to parse or cannot be evaluated. */
    public static final class ExpressionException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ExpressionException(String message) {
            super(message);
        }
    }

    // ----- nodes -----

    private record Constant(double value) implements Node {
        @Override
        public double eval(Map<String, Double> variables) {
            return value;
        }
    }

    private record Variable(String name) implements Node {
        @Override
        public double eval(Map<String, Double> variables) {
            // Lookup is case-sensitive. Only function names are lower-cased by the parser.
            Double value = variables.get(name);
            if (value == null) {
                throw new ExpressionException("Unknown variable '" + name + "'");
            }
            return value;
        }
    }

    private record Unary(Node operand) implements Node {
        @Override
        public double eval(Map<String, Double> variables) {
            // Unary plus produces no node, so only negation needs a record.
            return -operand.eval(variables);
        }
    }

    private record Binary(char operator, Node left, Node right) implements Node {
        @Override
        public double eval(Map<String, Double> variables) {
            // Both operands are always evaluated before the operator is applied. Nothing
            // short-circuits.
            double a = left.eval(variables);
            double b = right.eval(variables);
            return switch (operator) {
                case '+' -> a + b;
                case '-' -> a - b;
                case '*' -> a * b;
                // A zero divisor gives 0 for both '/' and '%', e.g. 5/0 → 0. Java's % keeps the
                // dividend's sign, so -7%3 → -1.
                case '/' -> b == 0 ? 0 : a / b;
                case '%' -> b == 0 ? 0 : a % b;
                case '^' -> Math.pow(a, b);
                default -> throw new ExpressionException("Unsupported operator '" + operator + "'");
            };
        }
    }

    private record Function(String name, List<Node> arguments) implements Node {
        @Override
        public double eval(Map<String, Double> variables) {
            // The name was lower-cased at parse time, so MIN(a,b) matches "min".
            return switch (name) {
                case "min" -> reduce(variables, Math::min);
                case "max" -> reduce(variables, Math::max);
                case "floor" -> Math.floor(single(variables));
                case "ceil" -> Math.ceil(single(variables));
                // Math.round(double) returns a long, which is widened back to double. 2.5 → 3 and
                // -2.5 → -2.
                case "round" -> Math.round(single(variables));
                case "abs" -> Math.abs(single(variables));
                // A negative argument is raised to 0 first, so sqrt(-4) → 0 rather than NaN.
                case "sqrt" -> Math.sqrt(Math.max(0, single(variables)));
                case "pow" -> {
                    require(2);
                    yield Math.pow(arguments.get(0).eval(variables), arguments.get(1).eval(variables));
                }
                case "clamp" -> {
                    require(3);
                    double value = arguments.get(0).eval(variables);
                    double low = arguments.get(1).eval(variables);
                    double high = arguments.get(2).eval(variables);
                    // The upper bound is applied last, so when lo > hi the result is hi:
                    // clamp(5,10,3) → max(5,10)=10 → min(10,3)=3.
                    yield Math.min(Math.max(value, low), high);
                }
                default -> throw new ExpressionException("Unknown function '" + name + "'");
            };
        }

        private void require(int count) {
            if (arguments.size() != count) {
                throw new ExpressionException(name + "() expects " + count + " arguments, got " + arguments.size());
            }
        }

        private double single(Map<String, Double> variables) {
            require(1);
            return arguments.get(0).eval(variables);
        }

        /**
         * Folds left over the arguments, so min(4,2,7) computes min(min(4,2),7)=2. Zero arguments
         * such as min() parse fine but throw here.
         */
        private double reduce(Map<String, Double> variables, DoubleBinaryOperator operator) {
            if (arguments.isEmpty()) {
                throw new ExpressionException(name + "() expects at least one argument");
            }
            double result = arguments.get(0).eval(variables);
            for (int i = 1; i < arguments.size(); i++) {
                result = operator.applyAsDouble(result, arguments.get(i).eval(variables));
            }
            return result;
        }
    }

    // ----- recursive descent parser -----

    private static final class Parser {

        private final String source;
        private int cursor;

        private Parser(String source) {
            this.source = source == null ? "" : source;
        }

        private Node parseRoot() {
            // A null source was turned into "" by the constructor, so it is rejected here as well.
            if (source.isBlank()) {
                throw new ExpressionException("Expression is empty");
            }
            Node root = parseExpression();
            skipWhitespace();
            // Rejects trailing input the grammar could not use, e.g. "2 3" stops after 2 and fails
            // at index 2.
            if (cursor < source.length()) {
                throw new ExpressionException("Unexpected character '" + source.charAt(cursor) + "' at index " + cursor);
            }
            return root;
        }

        /**
         * Lowest precedence level. The loop builds a left-leaning tree, so 8-3-2 is (8-3)-2=3.
         */
        private Node parseExpression() {
            Node left = parseTerm();
            while (true) {
                skipWhitespace();
                char symbol = peek();
                if (symbol == '+' || symbol == '-') {
                    cursor++;
                    left = new Binary(symbol, left, parseTerm());
                } else {
                    return left;
                }
            }
        }

        /**
         * Multiplication, division and modulo bind tighter than + and -, and also associate left.
         */
        private Node parseTerm() {
            Node left = parsePower();
            while (true) {
                skipWhitespace();
                char symbol = peek();
                if (symbol == '*' || symbol == '/' || symbol == '%') {
                    cursor++;
                    left = new Binary(symbol, left, parsePower());
                } else {
                    return left;
                }
            }
        }

        /**
         * Unary is parsed before '^', so -2^2 is (-2)^2 = 4, and 2^-1 = 0.5.
         */
        private Node parsePower() {
            Node base = parseUnary();
            skipWhitespace();
            if (peek() == '^') {
                cursor++;
                // Recursing on the right operand makes 2^3^2 = 2^9 = 512.
                return new Binary('^', base, parsePower()); // right-associative
            }
            return base;
        }

        private Node parseUnary() {
            skipWhitespace();
            if (peek() == '-') {
                cursor++;
                // Recursion allows repeated signs: --3 is Unary(Unary(3)) = 3.
                return new Unary(parseUnary());
            }
            if (peek() == '+') {
                cursor++;
                return parseUnary();
            }
            return parsePrimary();
        }

        private Node parsePrimary() {
            skipWhitespace();
            if (cursor >= source.length()) {
                throw new ExpressionException("Unexpected end of expression");
            }
            char symbol = source.charAt(cursor);
            if (symbol == '(') {
                cursor++;
                Node inner = parseExpression();
                expect(')');
                return inner;
            }
            // A leading '.' starts a number, so ".5" is accepted. An identifier cannot start with
            // a digit.
            if (Character.isDigit(symbol) || symbol == '.') {
                return parseNumber();
            }
            if (Character.isLetter(symbol) || symbol == '_') {
                return parseIdentifier();
            }
            throw new ExpressionException("Unexpected character '" + symbol + "' at index " + cursor);
        }

        private Node parseNumber() {
            int start = cursor;
            // Digits and dots are taken greedily. Double.parseDouble then rejects literals such as
            // "1.2.3" or ".", which surface as a malformed-number error.
            while (cursor < source.length() && (Character.isDigit(source.charAt(cursor)) || source.charAt(cursor) == '.')) {
                cursor++;
            }
            String literal = source.substring(start, cursor);
            try {
                return new Constant(Double.parseDouble(literal));
            } catch (NumberFormatException exception) {
                throw new ExpressionException("Malformed number '" + literal + "'");
            }
        }

        private Node parseIdentifier() {
            int start = cursor;
            while (cursor < source.length()) {
                char symbol = source.charAt(cursor);
                // Dots are allowed after the first character, so a name like "player.level" is
                // read as one variable.
                if (Character.isLetterOrDigit(symbol) || symbol == '_' || symbol == '.') {
                    cursor++;
                } else {
                    break;
                }
            }
            String name = source.substring(start, cursor);
            skipWhitespace();
            // An identifier becomes a function call only when '(' follows it, possibly after
            // whitespace.
            if (peek() != '(') {
                return new Variable(name);
            }
            cursor++; // consume '('
            List<Node> arguments = new ArrayList<>(3);
            skipWhitespace();
            // An empty argument list is stored as a function with no arguments. Whether that is an
            // error is decided at evaluation time.
            if (peek() == ')') {
                cursor++;
                return new Function(name.toLowerCase(Locale.ROOT), List.copyOf(arguments));
            }
            // Arguments are full expressions separated by commas. A trailing comma such as
            // "max(1,)" fails inside parsePrimary.
            while (true) {
                arguments.add(parseExpression());
                skipWhitespace();
                char symbol = peek();
                if (symbol == ',') {
                    cursor++;
                } else {
                    break;
                }
            }
            expect(')');
            return new Function(name.toLowerCase(Locale.ROOT), List.copyOf(arguments));
        }

        /**
         * Skips whitespace, then requires the character. Reaching the end of input also throws,
         * with the cursor as the index.
         */
        private void expect(char expected) {
            skipWhitespace();
            if (cursor < source.length() && source.charAt(cursor) == expected) {
                cursor++;
                return;
            }
            throw new ExpressionException("Expected '" + expected + "' at index " + cursor);
        }

        private char peek() {
            // '\0' stands for end of input. It matches no operator, so every loop and check that
            // peeks stops there.
            return cursor < source.length() ? source.charAt(cursor) : '\0';
        }

        private void skipWhitespace() {
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
                cursor++;
            }
        }
    }
}
