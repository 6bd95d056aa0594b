// A plain stand-in for the game server, not a rebuilt one: this game's table (to be written).
package stub;

final class CardsTable extends Table {
    CardsTable(int person) {
        super(4, person);
    }

    void deal(boolean firstStage) {
    }

    void receive(Msg msg) {
    }

    String state() {
        return "";
    }
}
