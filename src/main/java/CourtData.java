/**
 * Holds fixed tables, in screen pixels, and match data as interface constants. courtLines are
 * segments as {x1,y1,x2,y2}, and the other point tables are {x,y} pairs. These include the side
 * triangles Ball.update tests for out-of-bounds landings, and the net and ball-start points
 * Ball.hit compares targets against. They also include lowerRowsRight, whose row at index 3 gives
 * the y of 117 that Ball.hit uses as a depth limit. Four constants are filled by static methods of
 * the nested class when the interface initializes, each returning a new literal array.
 */
public interface CourtData {

    // Court line segments [x1,y1,x2,y2]
    int[][] courtLines = {
        {50,57,135,57},
        {135,57,159,155},
        {159,155,27,155},
        {27,155,50,57},
        {61,57,44,155},
        {124,57,141,155},
        {58,74,127,74},
        {49,124,136,124},
        {93,74,93,124}
    };

    // Triangles along the left and right court sides, used for out-of-bounds checks
    int[][] leftCorners = {
        {44,57},{61,57},{44,155}
    };
    int[][] rightCorners = {
        {141,57},{124,57},{141,155}
    };

    int[][] upperRowsLeft = {
        {65,78},{76,78},{87,78},
        {64,81},{75,81},{87,81},
        {64,85},{75,85},{87,85}
    };
    int[][] lowerRowsLeft = {
        {65,117},{93,117},{122,117},
        {63,132},{93,132},{124,132},
        {62,145},{93,145},{125,145}
    };
    int[][] lowerRowsRight = {
        {101,112},{114,112},{125,112},
        {101,117},{115,117},{126,117},
        {102,121},{115,121},{127,121}
    };
    int[][] midRows = {
        {68,63},{93,63},{118,63},
        {68,71},{93,71},{118,71},
        {68,81},{93,81},{118,81}
    };

    int[][] netPoints = {
        {109,71},{78,71}
    };

    int[][] ballStarts = Initializers.initBallStarts();

    int[][] playerAttributes = Initializers.initShotRatings();

    int[][] matchOptions = {
        {0,1,2},
        {3,4,5,6},
        {1,2,3,4,5}
    };

    String[] roundNames  = Initializers.initRoundNames();
    String[] playerNames = Initializers.initPlayerNames();
    String[] surnames    = {"Smith","Rodham","Stuart","Ramos"};

    // --- initializers for the array constants above ---
    // They stand in a nested class: the emulator's class loader rewrites calls to static
    // methods of an interface into calls the JVM rejects.
    class Initializers {

        static int[][] initBallStarts() {
            int[][] pixels  = {{218,141},{155,141}};
            return new int[][]{{120,140},{65,140}};
        }

        static int[][] initShotRatings() {
            int[][] multiplied = {{240,280},{130,280}};
            return new int[][]{{2,3,3,3},{3,2,2,4},{4,4,2,2},{4,2,2,3}};
        }

        static String[] initRoundNames() {
            String[] info = {"Round","Opponent","Result"};
            return new String[]{"RND 16","Qtr","Semi","final"};
        }

        static String[] initPlayerNames() {
            String[] opponents  = {"Win","Lose","Lose","Win"};
            String[][] nameLabels = {{"Name","Opponent"},{"Name1","Opponent1"},{"Name2","Opponent2"},{"Name3","Opponent3"},
                    {"Name4","Opponent4"},{"Name5","Opponent5"},{"Name6","Opponent6"},{"Name7","Opponent7"}};
            return new String[]{"Miguel","Drake","Rosick","Savic","Smith","Mavers","Gustav","Hadow","Kenedy",
                    "Feders","Mahesh","Ivano","Ferrer","Efberg","Nabal"};
        }
    }
}
