// A plain stand-in for the game server, not a rebuilt one: it deals and answers the client's
// messages for one person at the seat given, the other seats played by simple robots.
// Arguments: port (default 7000) and the person's seat (default 0).
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class GameServer {
    private final int person;
    /** One table per game, kept while its stage is in progress. */
    private final Map<String, Table> tables = new HashMap<String, Table>();

    GameServer(int person) {
        this.person = person;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        GameServer server = new GameServer(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        ServerSocket listener = new ServerSocket(port);
        System.out.println("stand-in game server on port " + port);
        while (true) {
            final Socket socket = listener.accept();
            final Client client = server.new Client(socket);
            new Thread() {
                public void run() {
                    client.serve();
                }
            }.start();
        }
    }

    Table create(String game) {
        if (game.equals("cards") || game.equals("pdk")) {
            return new CardsTable(person);
        } else if (game.equals("ddz1")) {
            return new DdzTable(person);
        } else if (game.equals("gzhu")) {
            return new GzhuTable(person);
        } else if (game.equals("tractor")) {
            return new TractorTable(person);
        }
        return null;
    }

    final class Client {
        private final Socket socket;
        private final OutputStream out;
        private Table table;
        private String game;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            System.out.println("send " + line);
            try {
                out.write((line + "\n").getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                System.out.println("send failed: " + e);
            }
        }

        void serve() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("recv " + line);
                    synchronized (GameServer.this) {
                        handle(new Msg(line));
                    }
                }
            } catch (IOException e) {
            }
            if (table != null && table.client == this) {
                table.client = null;
            }
            System.out.println("client gone");
        }

        private void handle(Msg msg) {
            if (msg.type == 11) {
                game = msg.get("game");
                table = tables.get(game);
                if (table != null && table.inProgress) {
                    table.client = this;
                    send(table.seatsLine());
                    send("25&" + table.state());
                    return;
                }
                table = create(game);
                if (table == null) {
                    return;
                }
                tables.put(game, table);
                table.client = this;
                send(table.seatsLine());
                table.deal(true);
            } else if (table == null) {
                return;
            } else if (msg.type == 15) {
                tables.remove(game);
                table.client = null;
                table = null;
            } else if (msg.type == 14) {
                table.deal(false);
            } else if (msg.type == 25) {
                send("25&" + table.state());
            } else {
                table.receive(msg);
            }
        }
    }
}
