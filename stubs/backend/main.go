// Stand-in for the measurement backend that sessions talk to, which can't be had here.
package main

import (
	"encoding/json"
	"flag"
	"fmt"
	"io"
	"log"
	"net"
	"net/http"
	"slices"
	"strings"
	"sync"

	"obvilia/src/main/go/observe"
)

func table(s string) (pairs [][]string) {
	for _, entry := range strings.Split(s, ",") {
		if pair := strings.SplitN(entry, "=", 2); len(pair) == 2 {
			pairs = append(pairs, pair)
		}
	}
	return pairs
}

func reply(w http.ResponseWriter, v any) { json.NewEncoder(w).Encode(v) }

func main() {
	addr := flag.String("addr", "127.0.0.1:0", "listen address")
	urls := flag.String("urls", "", "CATEGORY=URL,...")
	countries := flag.String("countries", "", "CIDR=CC,...")
	flag.Parse()
	var mu sync.Mutex
	var stored [][]byte
	http.HandleFunc("POST /check-in", func(w http.ResponseWriter, r *http.Request) {
		var in struct{ Categories []string }
		json.NewDecoder(r.Body).Decode(&in)
		list := []string{}
		for _, entry := range table(*urls) {
			if len(in.Categories) == 0 || slices.Contains(in.Categories, entry[0]) {
				list = append(list, entry[1])
			}
		}
		reply(w, map[string][]string{"urls": list})
	})
	http.HandleFunc("GET /geolocate", func(w http.ResponseWriter, r *http.Request) {
		ip, _, _ := net.SplitHostPort(r.RemoteAddr)
		country := "ZZ"
		for _, entry := range table(*countries) {
			if _, network, err := net.ParseCIDR(entry[0]); err == nil && network.Contains(net.ParseIP(ip)) {
				country = entry[1]
				break
			}
		}
		reply(w, map[string]string{"ip": ip, "country": country})
	})
	http.HandleFunc("POST /control", func(w http.ResponseWriter, r *http.Request) {
		var in struct{ URL string }
		json.NewDecoder(r.Body).Decode(&in)
		reply(w, observe.URL(r.Context(), http.DefaultClient, in.URL))
	})
	http.HandleFunc("POST /submit", func(w http.ResponseWriter, r *http.Request) {
		body, _ := io.ReadAll(r.Body)
		var measurement map[string]any
		if json.Unmarshal(body, &measurement) != nil || measurement == nil {
			http.Error(w, "not a JSON object", http.StatusBadRequest)
			return
		}
		mu.Lock()
		defer mu.Unlock()
		stored = append(stored, body)
		fmt.Printf("stored measurement %d (%d bytes)\n", len(stored), len(body))
		reply(w, map[string]string{"measurement_id": fmt.Sprint(len(stored))})
	})
	listener, err := net.Listen("tcp", *addr)
	if err != nil {
		log.Fatal(err)
	}
	fmt.Println("listening on http://" + listener.Addr().String())
	log.Fatal(http.Serve(listener, nil))
}
