import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J40: the quiz NPC asks the stand-in's questions on screen 224; the answers go back and score. */
public class QuizTest {

    private static StandInServices.Services mine;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("quinn", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Quinn");
        mine = Emulator.server.services.of(Emulator.server.roles.values().iterator().next());
    }

    /** From the map: the quiz NPC's Quiz entry, then the question it goes on with. */
    private static void startQuiz(int number) throws InterruptedException {
        PriestTest.choose("博士", 0);
        waitForQuestion(number);
    }

    private static void waitForQuestion(int number) throws InterruptedException {
        Emulator.waitForScreen(224);
        Emulator.waitFor("question " + number, () -> GameState.current.data instanceof Gift
                && ((Gift) GameState.current.data).id == 2000 + number && GameState.current.touchState == 1);
    }

    /**
     * Follows the answer's link (answer n is link n - 1): down to its line, then right along the
     * line, as where the links fall depends on the fonts.
     */
    private static void answer(int n) throws InterruptedException {
        RichTextView view = GameState.current.widget;
        int line = ((int[]) ((Object[]) view.items.elementAt(n - 1))[0])[1];
        for (int i = 0; view.selectedIndex != line; i++) {
            assertTrue("line " + line, i <= view.lines.size());
            Emulator.press(-2);
        }
        for (int i = 0; view.focusIndex != n - 1; i++) {
            assertTrue("link " + n, i <= view.items.size());
            Emulator.press(-4);
        }
        Emulator.press(-5);
    }

    @Test
    public void answerTheQuestionsByTheirLinksAndTheQuizEnds() throws Exception {
        startQuiz(1);
        Gift question = (Gift) GameState.current.data;
        assertEquals(3, question.answerCount);
        assertTrue(question.text, question.text.contains("<确定2 >"));
        answer(2);
        waitForQuestion(2);
        answer(1);
        waitForQuestion(3);
        // A digit key answers as its link does.
        Emulator.press('3');
        PriestTest.answer("答题结束，答对3题，共3题。", true);
        assertEquals(3, mine.right);
        assertEquals(0, mine.question);
        Emulator.backToMap();
    }

    @Test
    public void aWrongAnswerScoresNothingAndTheNextQuestionFollows() throws Exception {
        startQuiz(1);
        int received = Emulator.server.received[135];
        // The first question's answer is 2.
        answer(3);
        PriestTest.answer("回答错误！", true);
        waitForQuestion(2);
        assertEquals(received + 1, Emulator.server.received[135]);
        assertEquals(0, mine.right);
        Emulator.backToMap();
        // Asking again goes on with the open question.
        startQuiz(2);
        answer(1);
        waitForQuestion(3);
        assertEquals(1, mine.right);
        answer(1);
        PriestTest.answer("回答错误！答题结束，答对1题，共3题。", true);
        Emulator.backToMap();
    }

}
