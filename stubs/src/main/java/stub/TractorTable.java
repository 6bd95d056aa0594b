// A plain stand-in for the game server, not a rebuilt one: this game's table (to be written).
package stub;

final class TractorTable extends Table {
    TractorTable(int person) {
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
